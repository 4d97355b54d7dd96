/*
 * Stand-in for Cling 1.0's org.teleal.cling.UpnpServiceImpl, on jUPnP: Cling's stack started in
 * its constructor, jUPnP's starts in startup(), so this calls it.
 */
package org.teleal.cling;

import org.jupnp.UpnpServiceConfiguration;

public class UpnpServiceImpl extends org.jupnp.UpnpServiceImpl {

    public UpnpServiceImpl(UpnpServiceConfiguration configuration) {
        super(configuration);
        startup();
    }
}
