package com.drarano.smartplay;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import standin.Renderer;

public class NetworkTest extends AppTest {

    /** The resource the row's icon was made from; -1 for a bitmap, 0 for none. */
    static int icon(android.widget.AdapterView<?> list, int row, int id) {
        android.view.View v = list.getChildAt(row);
        android.graphics.drawable.Drawable d = v == null ? null : ((android.widget.ImageView) v.findViewById(id)).getDrawable();
        return d == null ? 0 : org.robolectric.Shadows.shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void devicesAreListedSortedWithLocalPlayFirstAndRemovedWhenTheyLeave() throws Exception {
        devices();
        devices.addServer("Attic NAS", tmp.newFolder("nas"));
        devices.addRenderer("Bedroom TV");
        Renderer kitchen = devices.addRenderer("Kitchen TV");
        launch(tmp.newFolder("phone"));
        String phone = android.os.Build.MODEL + " " + android.os.Build.DEVICE;
        waitFor("servers and renderers", () -> app.dmsAdapter.getCount() == 2 && app.dmrAdapter.getCount() == 3);
        assertEquals(Arrays.asList("Attic NAS", phone), rows(app.dmsAdapter));
        assertEquals(Arrays.asList("Local Play", "Bedroom TV", "Kitchen TV"), rows(app.dmrAdapter));
        // Their own icons (downloaded), the drawable nas for the phone's server, which has none.
        waitFor("icons", () -> icon(app.dmsListView, 0, R.id.dmsIcon) == -1 && icon(app.dmrListView, 1, R.id.dmrIcon) == -1);
        assertEquals(R.drawable.nas, icon(app.dmsListView, 1, R.id.dmsIcon));

        devices.stop();
        waitFor("devices leave", () -> app.dmsAdapter.getCount() == 1 && app.dmrAdapter.getCount() == 1);
        assertEquals(Arrays.asList(phone), rows(app.dmsAdapter));
        assertEquals(Arrays.asList("Local Play"), rows(app.dmrAdapter));
    }
}
