/*
 * Shows one browse entry per row: its type icon, its title and a check mark. Containers and the
 * upper-folder entry have no item, so their check mark is hidden. For an item, the check shows on
 * or off depending on whether MainActivity.selectList holds that entry.
 */
package com.drarano.smartplay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DMSBrowseAdapter extends ArrayAdapter<DMSContainerItem> {

	Context context;

	public DMSBrowseAdapter(Context context, int resourceId, List<DMSContainerItem> items) {
		super(context, resourceId, items);
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	   
	    if(convertView == null){
	        LayoutInflater inflater = 
	        		(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	        convertView = inflater.inflate(R.layout.dms_browse, null);
	    }

	    // Child views are looked up on every call, since no holder is kept in the row's tag.
	    DMSContainerItem item = getItem(position);	    
	    
	    ImageView dmsItemIcon = (ImageView) convertView.findViewById(R.id.dmsItemIcon);
	    TextView  dmsItemTitle = (TextView)  convertView.findViewById(R.id.dmsItemTitle);
	    ImageView dmsItemCheck = (ImageView) convertView.findViewById(R.id.dmsItemCheck);
	    
	    dmsItemIcon.setImageResource(item.icon);
	    dmsItemTitle.setText(item.title);
	    dmsItemCheck.setVisibility((item.item == null ? View.INVISIBLE : View.VISIBLE));
	    // This keeps the check image from taking focus, so the row itself still receives list
	    // clicks.
	    dmsItemCheck.setFocusable(false);
	    // DMSContainerItem does not override equals, so contains matches only the same instance
	    // that was added to selectList.
	    if(MainActivity.selectList.contains(item)) {
	        dmsItemCheck.setImageResource(R.drawable.btn_check_buttonless_on);
	    } else {
	        dmsItemCheck.setImageResource(R.drawable.btn_check_buttonless_off);
	    }
	    
	    return convertView;
	}

}
