/*
 * Runs an Android service that hosts a Cling UPnP stack, a local HTTP server and a local
 * media-server device. onCreate builds the stack, takes Wi-Fi and screen locks, records the Wi-Fi
 * address in HOST, starts the HTTP server on PORT, scans media and publishes the device. Bound
 * clients reach the stack through the binder returned by onBind. onDestroy tears everything down
 * in roughly reverse order.
 */
package com.drarano.smartplay;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

import org.teleal.cling.UpnpService;
import org.teleal.cling.UpnpServiceConfiguration;
import org.teleal.cling.UpnpServiceImpl;
import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.android.AndroidUpnpServiceConfiguration;
import org.teleal.cling.android.AndroidWifiSwitchableRouter;
import org.teleal.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.DefaultServiceManager;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.DeviceIdentity;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.LocalService;
import org.teleal.cling.model.meta.ManufacturerDetails;
import org.teleal.cling.model.meta.ModelDetails;
import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.ServiceType;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.protocol.ProtocolFactory;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.transport.Router;
import org.teleal.cling.transport.impl.apache.StreamClientConfigurationImpl;
import org.teleal.cling.transport.impl.apache.StreamClientImpl;
import org.teleal.cling.transport.spi.StreamClient;

@SuppressWarnings("deprecation")
public class CoreUpnpService extends Service
{
	private final static String TAG = "HYPERSIP_API";

	// Local Wi-Fi IP address of the HTTP server host.
    public static String HOST;
    // HTTP server port.
    public static int PORT = 32578;

    /**
     * One binder instance is handed to every bound client, and its getters read m_upnpService at
     * call time.
     */
    private CoreUpnpServiceBinder m_binder = new CoreUpnpServiceBinder();
    private UpnpService m_upnpService;

    private WifiManager m_wifiManager;
    private ConnectivityManager m_connectivityManager;
    private WifiManager.WifiLock m_wifiLock;

    HttpServer server;

	@SuppressWarnings("rawtypes")
	public class CoreUpnpServiceBinder extends Binder implements AndroidUpnpService
	{
		@Override
		public UpnpService get()
		{
			return m_upnpService;
		}

		@SuppressWarnings({ "unchecked" })
		@Override
		public UpnpServiceConfiguration getConfiguration()
		{
			return m_upnpService.getConfiguration();
		}

		@Override
		public Registry getRegistry()
		{
			return m_upnpService.getRegistry();
		}

		@Override
		public ControlPoint getControlPoint()
		{
			return m_upnpService.getControlPoint();
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		m_wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		m_connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		
		try
		{
			AndroidUpnpServiceConfiguration config = new AndroidUpnpServiceConfiguration(m_wifiManager)
			{
				@Override
				public ServiceType[] getExclusiveServiceTypes()
				{
					// Restricts the Cling configuration to these three UPnP AV service types, the
					// ones used by media servers and renderers.
					return new ServiceType[] {
						new UDAServiceType("AVTransport"), 
						new UDAServiceType("ContentDirectory"),
						new UDAServiceType("RenderingControl")};
				}

				@Override
				public StreamClient createStreamClient()
				{
					// HTTP client for UPnP requests, which waits up to 30 seconds to connect and
					// 30 seconds for a reply before the call fails.
					return new StreamClientImpl(new StreamClientConfigurationImpl() {
					@Override
					public int getConnectionTimeoutSeconds()
					{
						return 30;
					}

					@Override
					public int getDataReadTimeoutSeconds()
					{
						return 30;
					}
				});
				}
			};

			m_upnpService = new UpnpServiceImpl(config)
			{
				@Override
				protected Router createRouter(ProtocolFactory protocolFactory, Registry registry)
				{
					// Router that follows Wi-Fi connectivity, switching UPnP networking on and off
					// with the Wi-Fi link.
					return new AndroidWifiSwitchableRouter(getConfiguration(), protocolFactory, m_wifiManager, m_connectivityManager);
				}
			};
		}
		catch(Exception ex)
		{
			// On failure m_upnpService stays null, and the later registry calls in startLocalDMS
			// and onDestroy throw inside their own catch blocks.
			ex.printStackTrace();
		}
		
		// A high-performance Wi-Fi lock keeps the radio fully active while the service runs; it is
		// released in onDestroy.
		m_wifiLock = m_wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "UpnpWifiLock");
		m_wifiLock.acquire();
		
		// HOST is only assigned when Wi-Fi is enabled and connected; otherwise it keeps its
		// earlier static value, which is null on first start.
		if(m_wifiManager.isWifiEnabled() 
				&& m_connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
		{
			HOST = Utility.intToIp(m_wifiManager.getDhcpInfo().ipAddress);
        }
		if(m_connectivityManager.getActiveNetworkInfo()!=null) {
			Log.d(TAG, m_connectivityManager.getActiveNetworkInfo().getTypeName());
		}
		// If the port cannot be bound, the whole process exits rather than running without the
		// HTTP server.
		try { server = new HttpServer(PORT); }
		catch(IOException ioe)
		{
			System.err.println("Couldn't start server:\n" + ioe);
			System.exit(-1);
			
		}
		
		DMSLocalContentDirectory.scanMedia();
		
		startLocalDMS();
		
		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// A dim-screen wake lock keeps the screen on for the service's lifetime; wakeLock stays
		// null if no PowerManager is returned.
		if(pm != null)
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "HYPERSIP_APITest");
		if(wakeLock != null)
			wakeLock.acquire();
	}
	

	@Override
	public void onDestroy()
	{
		try
		{
			// Empties the registry of the local server and all discovered devices before shutting
			// Cling down; each cleanup step has its own catch so one failure does not skip the
			// releases after it.
			m_upnpService.getRegistry().removeAllLocalDevices();
			m_upnpService.getRegistry().removeAllRemoteDevices();
			m_upnpService.shutdown();
		}
		catch(Exception ex) { ex.printStackTrace(); }

		try { m_wifiLock.release(); }
		catch(Exception ex) { ex.printStackTrace(); }
		
		server.stop();
		
		if(wakeLock != null)
			wakeLock.release();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return m_binder;
	}

	private void startLocalDMS()
	{
		try {
			
			//設定本機名稱與唯一識別目前所使用的設備碼
			String deviceName = android.os.Build.MODEL + " " + android.os.Build.DEVICE;
			// The name plus the Wi-Fi MAC make the identifier stable for a given device across
			// restarts.
			String MACAddress = m_wifiManager.getConnectionInfo().getMacAddress();
			String hashUDN = Utility.getMD5(deviceName + "-" + MACAddress);
			// The hash string is cut at offsets 8, 12, 16 and 20 into UUID-style groups; a
			// 32-character hex digest gives 8-4-4-4-12, and a string shorter than 20 characters
			// throws, which the catch below logs.
			String id_udn = hashUDN.substring(0,8)+"-"+hashUDN.substring(8,12)+"-"+hashUDN.substring(12,16)+"-"+hashUDN.substring(16,20)+"-"+hashUDN.substring(20);
			
			// Service metadata comes from annotations on DMSLocalContentDirectory, and the
			// DefaultServiceManager creates the implementation instance for incoming actions.
			LocalService<DMSLocalContentDirectory> localService = new AnnotationLocalServiceBinder().read(DMSLocalContentDirectory.class);
			localService.setManager(new DefaultServiceManager<DMSLocalContentDirectory>(localService, DMSLocalContentDirectory.class));
			
			DeviceIdentity identity = new DeviceIdentity(new UDN(id_udn));
			
			DeviceType type = new DeviceType("schemas-upnp-org", "MediaServer");
			DeviceDetails details = new DeviceDetails(deviceName, 
					new ManufacturerDetails("Example Vendor"), 
					new ModelDetails("v1.0"),
					"", //serial number
					"");
			
			LocalDevice localDevice = new LocalDevice(identity, type, details, localService);
			
			// Registering the local device announces it on the network as a MediaServer; any
			// exception in the steps above is logged and the device is simply not published.
			m_upnpService.getRegistry().addDevice(localDevice);
		}catch (Exception ex) {
			Log.e(TAG, "Unable to create local DMS: " + ex.getMessage());
		}
	}

	PowerManager.WakeLock wakeLock = null;
}
