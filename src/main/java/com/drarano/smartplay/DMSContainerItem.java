/*
 * Wraps one browse entry: a container, a media item, or neither for the "up one level" entry. The
 * constructor that is used sets the icon and title. Accessors return null for the part the entry
 * lacks.
 */
package com.drarano.smartplay;

import org.teleal.cling.support.contentdirectory.DIDLParser;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

public class DMSContainerItem {
    Container container;
    Item item;
    DMSFileList itemData;
	
	int icon;
	String title;
	String upper_folder = "Upper Level Folder";
		
	/**
	 * Builds the upper-folder entry, which has neither a container nor an item.
	 */
	DMSContainerItem() {
		icon = android.R.drawable.ic_menu_upload;
		title = upper_folder;
	}
	
	DMSContainerItem(Container container) {
		this.container = container;
		this.icon = android.R.drawable.ic_menu_slideshow;
		this.title = container.getTitle();
	}
	
	DMSContainerItem(Item item) {
		this.item = item;
		this.icon = android.R.drawable.ic_menu_view;
		this.title = item.getTitle();
	}

    public String getContainerId() {
        return (container != null ? container.getId() : null);
    }

    public String getItemId() {
        return (item != null ? item.getId() : null);
    }

    public String getItemURI() {
        // Returns the value of the item's first resource, which is the media URI passed on for
        // playback.
        return (item != null ? item.getFirstResource().getValue() : null);
    }
    
    /**
     * Wraps the single item in a DIDLContent and serializes it to DIDL-Lite text. If generation
     * throws, an empty string comes back.
     */
    public String getItemMetaData() {
        DIDLParser ps = new DIDLParser();
        DIDLContent ct = new DIDLContent();
        ct.addItem(item);
        
        String s = "";
        try {
            s = ps.generate(ct);
        } catch( Exception e ) {}

        return s;
    }
	
    @Override
    public String toString() {
        // Checks the container first, then the item, then falls back to the upper-folder label.
        return (container != null ? container.getTitle() : (item != null ? item.getTitle() : upper_folder));
    }
}
