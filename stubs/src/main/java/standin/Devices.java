/*
 * Stand-in for the devices on the phone's Wi-Fi network: a NAS (a media server, MediaServer) and
 * a TV (a media renderer, Renderer), on a UPnP stack bound to one address, the setting
 * standin.address (127.0.0.1 by default). Run as a program (the folder to serve as argument) or
 * created in-process by a test.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.UUID;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.android.AndroidUpnpServiceConfiguration;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamServer;

public class Devices {

    public final InetAddress address;
    public final UpnpService upnp;

    public Devices(final InetAddress address) {
        this.address = address;
        upnp = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration(0, 0, false) {
            @Override
            protected NetworkAddressFactory createNetworkAddressFactory(int streamPort, int multicastResponsePort) {
                return AndroidUpnpServiceConfiguration.bindOnly(address, streamPort, multicastResponsePort);
            }

            @Override
            public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
                return AndroidUpnpServiceConfiguration.jettyStreamServer(networkAddressFactory.getStreamListenPort());
            }
        });
        upnp.startup();
    }

    /** Adds a media server whose ContentDirectory serves folder. */
    public MediaServer addServer(String name, File folder) throws Exception {
        MediaServer server = new MediaServer(folder, address);
        add(name, "MediaServer", "nas.png", service(MediaServer.class, server));
        return server;
    }

    /** Adds a media renderer with AVTransport and RenderingControl. */
    public Renderer addRenderer(String name) throws Exception {
        // Every track lasts standin.trackSeconds (30 unless set), whatever file is sent, whereas a
        // real renderer's track runs as long as its media.
        Renderer renderer = new Renderer(Integer.getInteger("standin.trackSeconds", 30));
        add(name, "MediaRenderer", "tv.png", service(Renderer.class, renderer),
                service(Renderer.Volume.class, renderer.volume));
        return renderer;
    }

    public void stop() {
        upnp.shutdown();
    }

    private void add(String name, String type, String icon, LocalService<?>... services) throws Exception {
        byte[] png;
        try (InputStream in = Devices.class.getResourceAsStream(icon)) {
            png = in.readAllBytes();
        }
        // A new random UDN is made on every run, so control points see new devices after each
        // restart, whereas UPnP has a device keep its UDN over time.
        upnp.getRegistry().addDevice(new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())),
                new UDADeviceType(type), new DeviceDetails(name, new ManufacturerDetails("Stand-in"),
                        new ModelDetails(type)),
                new Icon("image/png", 48, 48, 32, icon, png), services));
    }

    @SuppressWarnings("unchecked")
    private static <T> LocalService<T> service(Class<T> type, final T instance) {
        LocalService<T> service = new AnnotationLocalServiceBinder().read(type);
        service.setManager(new DefaultServiceManager<T>(service, type) {
            @Override
            protected T createServiceInstance() {
                return instance;
            }
        });
        return service;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1 || !new File(args[0]).isDirectory())
            throw new IOException("usage: Devices <folder the NAS serves>");
        Devices devices = new Devices(InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1")));
        devices.addServer("Stand-in NAS", new File(args[0]));
        devices.addRenderer("Stand-in TV");
        System.out.println("Stand-in NAS (serving " + args[0] + ") and Stand-in TV are up on "
                + devices.address.getHostAddress() + "; Ctrl-C ends them.");
        Thread.currentThread().join();
    }
}
