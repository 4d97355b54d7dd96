/*
 * Shows media renderers in a list, one row per device with its description and icon. Each row
 * keeps a holder of its child views in the row's tag, and puts the item it now shows in the icon
 * view's tag. On a cache miss for a device with icons, a background thread downloads the icon,
 * stores it under the device UDN and calls notifyDataSetChanged on the UI thread. The redraw that
 * follows runs getView again and takes the cache branch.
 */
package com.drarano.smartplay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DMRListViewAdapter extends ArrayAdapter<DMRDeviceItem> {
	
	/**
	 * Caches the row's two child views, so findViewById runs once per inflated row instead of on
	 * every bind.
	 */
	private class DMRHolder {
		ImageView  dmrIcon;
		TextView   dmrDesc;
	}
	
	Context context;
	/**
	 * Row width in pixels. The description gets this width and a cached icon is scaled to a square
	 * of half of it.
	 */
	private int width;
	/**
	 * Keyed by device UDN. Synchronized because download threads write to it while getView reads
	 * it on the UI thread.
	 */
	private Map<String, Bitmap> m_cacheDMRIcon;
	private Activity m_mainActivity;
	
	public DMRListViewAdapter(Context context, int resourceId, 
			List<DMRDeviceItem> items, int width) {
		super(context, resourceId, items);
		this.context = context;
		this.width = width;
		this.m_cacheDMRIcon = Collections.synchronizedMap(new HashMap<String, Bitmap>());
		// The cast requires the context to be an Activity, since results are posted back through
		// runOnUiThread.
		this.m_mainActivity = (Activity)context;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final DMRDeviceItem dmrItem = getItem(position);
	    if(convertView == null){
	        LayoutInflater inflater = 
	        		(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	        convertView = inflater.inflate(R.layout.dmr_list, null);
	    }
	    // This is checked apart from the null test because a recycled row already carries its
	    // holder and must not get a new one.
	    if(convertView.getTag() == null){
	    	DMRHolder tmpHolder = new DMRHolder();
	    	tmpHolder.dmrIcon = (ImageView) convertView.findViewById(R.id.dmrIcon);
	    	tmpHolder.dmrDesc = (TextView)  convertView.findViewById(R.id.dmrDesc);
	        
	        convertView.setTag(tmpHolder);
	    }
	    final DMRHolder holder = (DMRHolder)convertView.getTag();
	    // The item the row shows now, so that a late download failure leaves a recycled row alone.
	    holder.dmrIcon.setTag(dmrItem);
        holder.dmrDesc.setWidth(width);
	    holder.dmrDesc.setText(dmrItem.getDMRDesc());
	    
	    // A row without a device changes only its background here.
	    if(dmrItem.dmrDevice == null) {
	    	holder.dmrIcon.setBackgroundResource(R.drawable.no_border);
	    } else {
	    	// The UDN is the cache key, so two items for the same device share one downloaded
	    	// icon.
	    	final String udn = dmrItem.getDMRDevice().getIdentity().getUdn().getIdentifierString();
	    	final boolean checked = dmrItem.getDMRClickedStatus();
	    	/* Check whether we already have the cache
	    	 * If not, start the new thread to download the icon
	    	 */
	    	if (m_cacheDMRIcon.containsKey(udn)) {
	    		dmrItem.setDMROwnIcon(m_cacheDMRIcon.get(udn));
	    		// The bitmap is scaled fresh on each bind, without filtering. With width 400, the
	    		// shown icon is 200 by 200.
	    		holder.dmrIcon.setImageBitmap(Bitmap.createScaledBitmap(
	    				m_cacheDMRIcon.get(udn), width/2, width/2, false));
	    		// The border marks an item whose clicked status is set.
	    		if (checked) {
	        		holder.dmrIcon.setBackgroundResource(R.drawable.border);
	    		} else {
	        		holder.dmrIcon.setBackgroundResource(R.drawable.no_border);
	    		}
	    	} else {
		    	if (dmrItem.hasDMRIcon()) {
		    		// This thread keeps the network fetch off the UI thread. Each bind that misses
		    		// the cache starts a thread.
		    		Thread thread = new Thread() {
		    			public void run() {
		    				try {
		    					URL dmrIconUrl = new URL(dmrItem.getDMRIconUrlStr());	    					
		    					Bitmap dmrIconBitmap = Utility.downloadImage(dmrIconUrl);
		    					// The bitmap is stored before the redraw is posted, so the redraw
		    					// finds it and shows the scaled bitmap with its border.
		    					m_cacheDMRIcon.put(udn, dmrIconBitmap);
		    					m_mainActivity.runOnUiThread(new Runnable() {
		    						public void run() {
		    							notifyDataSetChanged();
		    						}
		    					});
		    				} catch (Exception e) {
		    					// On any failure, an icon that is no image included, the item falls back
		    					// to its default icon, and checked rows show tv2. View changes are posted
		    					// to the UI thread, for a row that still shows this item.
		    					dmrItem.setDefaultDMRIcon();
		    					if (checked) {
		    						m_mainActivity.runOnUiThread(new Runnable() {
		    							public void run(){
		    								if (dmrItem.equals(holder.dmrIcon.getTag()))
		    									holder.dmrIcon.setImageResource(R.drawable.tv2);
		    							}	    					
		    						});
		
		    					} else {
		    						m_mainActivity.runOnUiThread(new Runnable() {
		    							public void run(){
		    								if (!dmrItem.equals(holder.dmrIcon.getTag()))
		    									return;
		    								holder.dmrIcon.setImageResource(dmrItem.getDMRIcon());
		    								holder.dmrIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		    							}	    					
		    						});	
		    					}
		    				}
		    			}
		    		};
		    		thread.start();
		    	} else {
		    		
		    		// A device that has no icons uses its default icon, or tv2 when checked, and
		    		// needs no download.
		    		dmrItem.setDefaultDMRIcon();
		    		if (checked) {
		    			holder.dmrIcon.setImageResource(R.drawable.tv2);
		    		} else {
		    			holder.dmrIcon.setImageResource(dmrItem.getDMRIcon());
		    		}	    	
		    	}
	    	}
	    }
	    return convertView;
	}
}
