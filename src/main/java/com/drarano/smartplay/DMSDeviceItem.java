/*
 * Wraps a media server device for the server list, with a display name, a default icon and an icon
 * URL.
 */
package com.drarano.smartplay;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;

public class DMSDeviceItem {
	
	Device dmsDevice;
	String dmsDesc;
	int    dmsIcon;
	
	public DMSDeviceItem(Device dmsDevice) {
		this.dmsDevice = dmsDevice;
		// Prefers the friendly name from the device details, otherwise uses the device's display
		// string.
		this.dmsDesc   = (dmsDevice.getDetails() != null && 
				dmsDevice.getDetails().getFriendlyName() != null ?
				  dmsDevice.getDetails().getFriendlyName()       :
				  dmsDevice.getDisplayString());
		this.dmsIcon   = R.drawable.nas;
	}
	
	public boolean hasDMSIcon() {
    	return dmsDevice.hasIcons();
    }
	
	public String getDMSIconUrlStr() {
		RemoteDevice remoteDev = (RemoteDevice)dmsDevice;
		return remoteDev.getIdentity().getDescriptorURL().getProtocol() + "://" +
			                remoteDev.getIdentity().getDescriptorURL().getAuthority()   +
			                dmsDevice.getIcons()[0].getUri().toString();
	}
		
	/**
	 * Equality follows the wrapped device, which the list adapter uses to check which server a
	 * row's icon view now shows.
	 */
	@Override
	public boolean equals(Object o) {
	    if (this == o) return true;
	    if (o == null || getClass() != o.getClass()) return false;

		DMSDeviceItem that = (DMSDeviceItem) o;

	    return dmsDevice.equals(that.dmsDevice);      	
	}
	
	@Override
	public String toString() {
		return dmsDesc;
	}

}
