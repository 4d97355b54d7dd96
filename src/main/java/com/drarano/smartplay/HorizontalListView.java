/*
 * A Gallery with only the layout-inflation constructor, so that layouts can name it as the
 * horizontal row of renderers.
 */
package com.drarano.smartplay;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The renderer row: the framework's horizontal adapter view.
 */
@SuppressWarnings("deprecation")
public class HorizontalListView extends Gallery {

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
