/*
 * Stand-in for Cling 1.0's org.teleal.cling.android.AndroidWifiSwitchableRouter (relocated from
 * org.jupnp): jUPnP's router, enabled only while the Wi-Fi network is connected.
 */
package org.jupnp.android;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.transport.RouterException;
import org.jupnp.transport.RouterImpl;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class AndroidWifiSwitchableRouter extends RouterImpl {

    protected final WifiManager wifiManager;
    protected final ConnectivityManager connectivityManager;

    public AndroidWifiSwitchableRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory,
            WifiManager wifiManager, ConnectivityManager connectivityManager) {
        super(configuration, protocolFactory);
        this.wifiManager = wifiManager;
        this.connectivityManager = connectivityManager;
    }

    @Override
    public boolean enable() throws RouterException {
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi is checked only here, whereas Cling's router also follows connectivity broadcasts
        // to switch itself on and off.
        return wifiManager.isWifiEnabled() && wifi != null && wifi.isConnected() && super.enable();
    }
}
