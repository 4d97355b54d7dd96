/*
 * Shows the current playlist using the browse row layout, with one row per entry. The entry at the
 * current renderer's currentIndex is shown bold on gray. The check mark is always hidden.
 */
package com.drarano.smartplay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class PlayListAdapter extends ArrayAdapter<DMSContainerItem> {
    
    Context context;
    
    public PlayListAdapter(Context context, int resourceId,
            List<DMSContainerItem> items) {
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
        
        // The current renderer is read from the static MainActivity.This and may be null, in which
        // case no row is highlighted.
        DMRDeviceItem dmr = MainActivity.This.currentDMR;

        DMSContainerItem item = getItem(position);      
        
        ImageView dmsItemIcon  = (ImageView) convertView.findViewById(R.id.dmsItemIcon);
        TextView  dmsItemTitle = (TextView)  convertView.findViewById(R.id.dmsItemTitle);
        ImageView dmsItemCheck = (ImageView) convertView.findViewById(R.id.dmsItemCheck);
        
        dmsItemIcon.setImageResource(android.R.drawable.ic_menu_view);
        dmsItemTitle.setText(item.title);
        // The list position is compared with the renderer's index: with currentIndex 2, the third
        // row is highlighted.
        if (null != dmr && position == dmr.currentIndex) {
            dmsItemTitle.setTypeface(null, Typeface.BOLD);
            // In ARGB this is an opaque mid-gray.
            dmsItemTitle.setBackgroundColor(0xFF808080);
        } else {
            // Both properties are reset because a recycled row may still carry the highlight from
            // an earlier position.
            dmsItemTitle.setTypeface(null, Typeface.NORMAL);            
            dmsItemTitle.setBackgroundColor(Color.TRANSPARENT);            
        }       
        dmsItemCheck.setFocusable(false);
        // Playlist rows are not selectable, so the check stays hidden.
        dmsItemCheck.setVisibility(View.INVISIBLE);
        
        return convertView;
    }

}
