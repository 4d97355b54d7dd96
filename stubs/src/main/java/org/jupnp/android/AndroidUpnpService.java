/*
 * Stand-in for Cling 1.0's org.teleal.cling.android.AndroidUpnpService (relocated from org.jupnp):
 * what an Android service that owns the UPnP stack hands to its bound clients.
 */
package org.jupnp.android;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

public interface AndroidUpnpService {

    UpnpService get();

    UpnpServiceConfiguration getConfiguration();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
