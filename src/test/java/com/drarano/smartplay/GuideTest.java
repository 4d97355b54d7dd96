package com.drarano.smartplay;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    @Test
    public void firstLaunchShowsGuideFirstPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Drawable page = activity.findViewById(R.id.guidePage).getBackground();
        assertEquals(R.drawable.guideline01, Shadows.shadowOf(page).getCreatedFromResId());
    }
}
