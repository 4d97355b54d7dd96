/*
 * Stand-in for Cling 1.0's org.teleal.cling.transport.impl.apache.StreamClientConfigurationImpl
 * (relocated from org.jupnp): the two timeouts of Cling's Apache HTTP client, handed on to jUPnP's
 * Jetty client.
 */
package org.jupnp.transport.impl.apache;

import java.util.concurrent.Executors;

public class StreamClientConfigurationImpl extends org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl {

    public StreamClientConfigurationImpl() {
        super(Executors.newCachedThreadPool());
    }

    public int getConnectionTimeoutSeconds() {
        return 20;
    }

    public int getDataReadTimeoutSeconds() {
        return 60;
    }

    @Override
    public int getTimeoutSeconds() {
        return getConnectionTimeoutSeconds() + getDataReadTimeoutSeconds();
    }
}
