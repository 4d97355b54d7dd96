/*
 * Sets up the Android side of a launch in Robolectric and then starts the app. start fakes a
 * connected Wi-Fi network with the given IPv4 address and points external storage at a folder. It
 * resets static app state that would otherwise survive in the JVM between tests and destroys any
 * earlier core service. It then starts NoticeService, creates CoreUpnpService, registers that
 * service's binder so MainActivity's bindService reaches it, and builds the activity. idle and
 * stop serve the tests' waiting and cleanup.
 */
package com.drarano.smartplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Android's part of a start, as a phone does it: Wi-Fi on one address, external storage in one
 * folder, startService and bindService answered, then MainActivity launched. Nothing of the app's.
 */
class Phone {

    static ServiceController<CoreUpnpService> core;

    static MainActivity start(String wifiAddress, File storage) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        byte[] b = InetAddress.getByName(wifiAddress).getAddress();
        dhcp.ipAddress = (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
        shadowOf(wifi).setDhcpInfo(dhcp);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, true));
        storage.mkdirs();
        // The media scan of the phone's own server walks this folder.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());

        // What lives on in the JVM from an earlier start, as a new process would not have it.
        MainActivity.selectList = new ArrayList<DMSContainerItem>();
        MainActivity.m_autoNext = true;
        MainActivity.mProgressDialog = null;
        NoticeService.notice_flag = 0;
        // Any earlier core service is destroyed before a new one is created.
        stop();

        Robolectric.buildService(NoticeService.class).create().startCommand(0, 1);
        core = Robolectric.buildService(CoreUpnpService.class).create();
        // The binder is tied to the service's component name, so the activity's bindService
        // connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreUpnpService.class),
                core.get().onBind(null));
        // setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until done holds, for at most ms. */
    static boolean idle(long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            // Each turn runs the due main-thread work, then checks done, then sleeps 50 ms so
            // background threads can move on. done is checked at least once, even when ms is 0.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return true;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Destroys CoreUpnpService (MainActivity's onDestroy would end the JVM). */
    static void stop() {
        if (core != null)
            core.destroy();
        // Cleared so that a second stop does nothing.
        core = null;
    }
}
