/*
 * Stand-in for Cling 1.0's org.teleal.cling.transport.impl.apache.StreamClientImpl (relocated
 * from org.jupnp): jUPnP's Jetty client with the connection and data-read timeouts of its
 * configuration.
 */
package org.jupnp.transport.impl.apache;

import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.api.Request;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.transport.impl.jetty.JettyStreamClientImpl;

public class StreamClientImpl extends JettyStreamClientImpl {

    public StreamClientImpl(StreamClientConfigurationImpl configuration) {
        super(configuration);
        httpClient.setConnectTimeout(configuration.getConnectionTimeoutSeconds() * 1000L);
    }

    @Override
    protected Request createRequest(StreamRequestMessage requestMessage) {
        Request request = super.createRequest(requestMessage);
        if (request != null)
            request.idleTimeout(((StreamClientConfigurationImpl) configuration).getDataReadTimeoutSeconds(),
                    TimeUnit.SECONDS);
        return request;
    }
}
