/*
 * A TextView held to a single line that marquee-scrolls its text whenever it is too long to fit.
 */
package com.drarano.smartplay;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line title that scrolls its text while the view is selected.
 */
public class MarqueeText extends TextView {

	public MarqueeText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// A repeat limit of -1 makes the marquee repeat without end.
		setMarqueeRepeatLimit(-1);
	}
}
