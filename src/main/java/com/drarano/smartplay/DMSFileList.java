/*
 * Holds an item URI, its title and the server device, each set once in the constructor.
 */
package com.drarano.smartplay;

import org.teleal.cling.model.meta.Device;

public class DMSFileList {
    private String ItemUri;
    private String ItemTitle;
    private Device DMS;
    
    public DMSFileList(String ItemUri, String ItemTitle, Device DMS) {
        this.ItemUri = ItemUri;
        this.ItemTitle = ItemTitle;
        this.DMS = DMS;
    }
}
