/*
 * Shows media servers in fixed-height rows, each with a name and an icon. Icons are cached per UDN
 * in a synchronized map. A cache miss for a device with icons downloads on a background thread,
 * then notifyDataSetChanged on the UI thread redraws the list. The redraw finds the bitmap in the
 * cache.
 */
package com.drarano.smartplay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DMSListViewAdapter extends ArrayAdapter<DMSDeviceItem> {

	Context context;
	/**
	 * Row height in pixels, applied with full width to every inflated row.
	 */
	private int height;
	private Map<String, Bitmap> m_cacheDMSIcon;
	private Activity m_mainActivity;
	
	public DMSListViewAdapter(Context context, int resourceId, 
			List<DMSDeviceItem> items, int height) {
		super(context, resourceId, items);
		this.context = context;
		this.height = height;
		this.m_cacheDMSIcon = Collections.synchronizedMap(new HashMap<String, Bitmap>());
		this.m_mainActivity = (Activity)context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	 
		
	    if(convertView == null){
	        LayoutInflater inflater = 
	        		(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	        convertView = inflater.inflate(R.layout.dms_list, null);
	        // The layout params are set only at inflation, and recycled rows keep them.
	        convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
	    }

	    final DMSDeviceItem dmsItem = getItem(position);
	    // The UDN is the cache key, so every row for one device shares a single download.
	    final String udn = dmsItem.dmsDevice.getIdentity().getUdn().getIdentifierString();
	    final ImageView dmsIcon = (ImageView) convertView.findViewById(R.id.dmsIcon);
	    // The item the row shows now, so that a late download failure leaves a recycled row alone.
	    dmsIcon.setTag(dmsItem);
	    TextView  dmsDesc = (TextView)  convertView.findViewById(R.id.dmsDesc);
	    
	    dmsDesc.setText(dmsItem.dmsDesc);
	    
	    if (m_cacheDMSIcon.containsKey(udn)) {
	    	// Unlike the renderer list, the cached bitmap is shown unscaled.
	    	dmsIcon.setImageBitmap(m_cacheDMSIcon.get(udn));
	    } else {
	    	if (dmsItem.hasDMSIcon()) {
	    		// Each bind that misses the cache starts its own thread, keeping network access
	    		// off the UI thread.
	    		Thread thread = new Thread() {
	    			public void run() {
	    				try {
	    					URL dmsIconUrl = new URL(dmsItem.getDMSIconUrlStr());
	    					Bitmap dmsIconBitmap = Utility.downloadImage(dmsIconUrl);
	    					// The bitmap is cached before the redraw is posted, so the redraw
	    					// takes the cache branch.
	    					m_cacheDMSIcon.put(udn, dmsIconBitmap);
	    					m_mainActivity.runOnUiThread(new Runnable() {
	    						public void run() {
	    							notifyDataSetChanged();
	    						}
	    					});
	    				}
	    				catch (Exception e) {
	    					// A bad URL, a connection error or an icon that is no image falls back
	    					// to the nas drawable.
	    					dmsItem.dmsIcon = R.drawable.nas;
	    					// views may only be touched on the UI thread, and only while the row
	    					// still shows this server
	    					m_mainActivity.runOnUiThread(new Runnable() {
	    						public void run() {
	    							if (dmsItem.equals(dmsIcon.getTag()))
	    								dmsIcon.setImageResource(dmsItem.dmsIcon);
	    						}
	    					});
	    				}	    				
	    			}
	    		};
	    		thread.start();	    		
	    	} else {
	    		// A server with no icons gets the nas drawable right away, with no download.
	    		dmsItem.dmsIcon = R.drawable.nas;
	    		dmsIcon.setImageResource(dmsItem.dmsIcon);
	    	}	    	
	    }
	    

		return convertView;
	}

}
