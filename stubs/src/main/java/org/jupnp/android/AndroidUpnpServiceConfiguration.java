/*
 * Stand-in for Cling 1.0's org.teleal.cling.android.AndroidUpnpServiceConfiguration (relocated
 * from org.jupnp): jUPnP's default configuration without its runtime check, bound to the interface
 * that holds the phone's Wi-Fi address alone, with a Jetty stream server of its own.
 */
package org.jupnp.android;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.ServletContainerAdapter;
import org.jupnp.transport.spi.StreamServer;

import android.net.wifi.WifiManager;

public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    protected final WifiManager wifiManager;

    public AndroidUpnpServiceConfiguration(WifiManager wifiManager) {
        super(0, 0, false);
        this.wifiManager = wifiManager;
    }

    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        int ip = wifiManager.getDhcpInfo().ipAddress;
        try {
            InetAddress address = InetAddress.getByAddress(
                    new byte[] { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >>> 24) });
            return bindOnly(address, streamListenPort, multicastResponsePort);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        return jettyStreamServer(networkAddressFactory.getStreamListenPort());
    }

    /**
     * A network address factory that accepts only the interface holding address, and only that
     * address on it.
     */
    public static NetworkAddressFactory bindOnly(final InetAddress address, int streamListenPort,
            int multicastResponsePort) {
        return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
            @Override
            protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                return iface.isUp() && Collections.list(iface.getInetAddresses()).contains(address);
            }

            @Override
            protected boolean isUsableAddress(NetworkInterface networkInterface, InetAddress inetAddress) {
                return inetAddress.equals(address);
            }
        };
    }

    /**
     * A servlet stream server on a Jetty server of its own, so several stacks can live in one
     * process; a listen port of 0 takes a free one.
     */
    public static StreamServer jettyStreamServer(int listenPort) {
        final Server server = new Server();
        return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(new ServletContainerAdapter() {
            // The executor jUPnP hands over is ignored in this stub, so the Jetty server built
            // above runs on the thread pool its no-argument constructor creates for itself rather
            // than on the stack's executor service.
            @Override
            public void setExecutorService(ExecutorService executorService) {
            }

            @Override
            public int addConnector(String host, int port) throws IOException {
                ServerConnector connector = new ServerConnector(server);
                connector.setHost(host);
                connector.setPort(port);
                server.addConnector(connector);
                connector.open();
                return connector.getLocalPort();
            }

            @Override
            public void registerServlet(String contextPath, Servlet servlet) {
                ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
                handler.setContextPath(contextPath);
                handler.addServlet(new ServletHolder(servlet), "/*");
                server.setHandler(handler);
            }

            @Override
            public void startIfNotRunning() {
                try {
                    if (!server.isStarted() && !server.isStarting())
                        server.start();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void stopIfRunning() {
                try {
                    server.stop();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }, listenPort));
    }
}
