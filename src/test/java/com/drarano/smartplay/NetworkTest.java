/*
 * Tests the app against UPnP devices on loopback: discovery, listing order and icons, removal,
 * browsing a server's folders, checking items, the phone's own media server and its HTTP file
 * serving, playing checked files on a renderer or on the phone, and refresh. Devices publishes
 * servers backed by temporary folders and renderers whose state the tests read. The helpers
 * browseTo and open tap a row, then wait until the browse list equals the expected titles. Icons
 * are identified by the resource their drawable was created from, read through Robolectric's
 * drawable shadow.
 */
package com.drarano.smartplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.teleal.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.DeviceIdentity;
import org.teleal.cling.model.meta.Icon;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.LocalService;
import org.teleal.cling.model.types.UDADeviceType;
import org.teleal.cling.model.types.UDN;

import standin.Renderer;

public class NetworkTest extends AppTest {

    /** The name CoreUpnpService gives the phone's own media server. */
    static final String PHONE = android.os.Build.MODEL + " " + android.os.Build.DEVICE;

    /** The resource the row's icon was made from; -1 for a bitmap, 0 for none. */
    static int icon(AdapterView<?> list, int row, int id) {
        // getChildAt counts only laid-out children, so a row not yet shown gives null and counts
        // as no icon.
        View v = list.getChildAt(row);
        Drawable d = v == null ? null : ((ImageView) v.findViewById(id)).getDrawable();
        // A bitmap drawable that holds no bitmap also counts as no icon.
        if (d == null || d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() == null)
            return 0;
        // A drawable decoded from downloaded bytes has no resource id, so it is reported as -1.
        int resource = shadowOf(d).getCreatedFromResId();
        return resource > 0 ? resource : -1;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes images as the phone does
    public void devicesAreListedSortedWithLocalPlayFirstAndRemovedWhenTheyLeave() throws Exception {
        devices();
        devices.addServer("Attic NAS", tmp.newFolder("nas"));
        devices.addRenderer("Bedroom TV");
        devices.addRenderer("Kitchen TV");
        // Neither a server nor a renderer: listed nowhere.
        devices.upnp.getRegistry().addDevice(new LocalDevice(new DeviceIdentity(new UDN("lamp")),
                new UDADeviceType("BinaryLight"), new DeviceDetails("A Lamp"), new LocalService[0]));
        // Icons that are no image, on devices with a service the app looks for.
        for (String type : new String[] { "MediaServer", "MediaRenderer" })
            devices.upnp.getRegistry().addDevice(new LocalDevice(new DeviceIdentity(new UDN(type)),
                    new UDADeviceType(type), new DeviceDetails("Broken " + type),
                    new Icon("image/png", 48, 48, 32, "broken.png", "no image".getBytes()),
                    new AnnotationLocalServiceBinder().read(Renderer.Volume.class)));
        launch(tmp.newFolder("phone"));
        // Both broken devices must be ready too, so their failed icons are part of what is checked
        // below.
        discovered("Attic NAS", "Bedroom TV", "Kitchen TV", "Broken MediaServer", "Broken MediaRenderer");
        // The lamp has neither service and appears in no list; the two named servers come before
        // PHONE.
        assertEquals(Arrays.asList("Attic NAS", "Broken MediaServer", PHONE), rows(app.dmsAdapter));
        // Local Play is always first, and the renderers follow in name order.
        assertEquals(Arrays.asList("Local Play", "Bedroom TV", "Broken MediaRenderer", "Kitchen TV"), rows(app.dmrAdapter));
        // Their own icons (downloaded), the drawable nas for the phone's server, which has none,
        // and the default drawables for icons that are no image.
        waitFor("icons", () -> icon(app.dmsListView, 0, R.id.dmsIcon) == -1 && icon(app.dmrListView, 1, R.id.dmrIcon) == -1
                && icon(app.dmsListView, 1, R.id.dmsIcon) == R.drawable.nas && icon(app.dmrListView, 2, R.id.dmrIcon) == R.drawable.tv);
        // Row 2 is the phone's own server, which shows the nas drawable.
        assertEquals(R.drawable.nas, icon(app.dmsListView, 2, R.id.dmsIcon));

        // Every local device but Bedroom TV is removed, including the server, the lamp and the
        // broken devices.
        for (LocalDevice d : devices.upnp.getRegistry().getLocalDevices())
            if (!d.getDetails().getFriendlyName().equals("Bedroom TV"))
                devices.upnp.getRegistry().removeDevice(d);
        // The phone's server stays, as Devices never held it, and Local Play stays at the head of
        // the renderers.
        waitFor("devices leave", () -> rows(app.dmsAdapter).equals(Arrays.asList(PHONE))
                && rows(app.dmrAdapter).equals(Arrays.asList("Local Play", "Bedroom TV")));
    }

    void browseTo(String server, String... expected) throws Exception {
        discovered(server);
        tap(app.dmsListView, server);
        // The rows must match exactly and in order, including any Upper Level Folder row.
        waitFor(Arrays.toString(expected), () -> rows(app.dmsBrowseAdapter).equals(Arrays.asList(expected)));
    }

    void open(String row, String... expected) throws Exception {
        tap(app.dmsBrowseView, row);
        waitFor(Arrays.toString(expected), () -> rows(app.dmsBrowseAdapter).equals(Arrays.asList(expected)));
    }

    int checkMark(String row) {
        // The row view is built afresh to read which check drawable it shows now.
        int i = rows(app.dmsBrowseAdapter).indexOf(row);
        View v = app.dmsBrowseAdapter.getView(i, null, app.dmsBrowseView);
        return shadowOf(((ImageView) v.findViewById(R.id.dmsItemCheck)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void browseIntoFoldersBackUpAndCheckItems() throws Exception {
        file("nas/Songs/one.mp3");
        file("nas/Songs/Live/two.mp3");
        file("nas/clip.mp4");
        devices();
        devices.addServer("Attic NAS", new File(tmp.getRoot(), "nas"));
        launch(tmp.newFolder("phone"));
        // The server's root shows its folder Songs and the file clip.mp4.
        browseTo("Attic NAS", "Songs", "clip.mp4");
        assertEquals("Attic NAS", app.containerTitle.getText().toString());
        // Every level below the root starts with an Upper Level Folder row.
        open("Songs", "Upper Level Folder", "Live", "one.mp3");
        open("Live", "Upper Level Folder", "two.mp3");
        // Going up from Live lands in Songs again, with the same rows as before.
        open("Upper Level Folder", "Upper Level Folder", "Live", "one.mp3");
        // Songs keeps root as its parent after the visit to Live.
        open("Upper Level Folder", "Songs", "clip.mp4");

        // Each tap on a file toggles both its check mark and its entry in MainActivity.selectList.
        tap(app.dmsBrowseView, "clip.mp4");
        assertEquals(R.drawable.btn_check_buttonless_on, checkMark("clip.mp4"));
        assertEquals("[clip.mp4]", MainActivity.selectList.toString());
        tap(app.dmsBrowseView, "clip.mp4");
        assertEquals(R.drawable.btn_check_buttonless_off, checkMark("clip.mp4"));
        assertTrue(MainActivity.selectList.isEmpty());

        // Back from a server's listing shows the server list again and hides the browse view.
        app.findViewById(R.id.backButton).performClick();
        assertEquals(View.VISIBLE, app.dmsListView.getVisibility());
        assertEquals(View.INVISIBLE, app.dmsBrowseView.getVisibility());
    }

    @Test
    public void thePhonesOwnServerListsItsMediaByKindAndServesItOverHttp() throws Exception {
        File song = file("phone/Music/song.mp3");
        file("phone/DCIM/pic.jpg");
        // A name with no extension has no MIME type and so appears under no kind.
        file("phone/notes");
        launch(new File(tmp.getRoot(), "phone"));
        // No video file exists, so only Music and Pictures are listed.
        browseTo(PHONE, "Music", "Pictures");
        open("Music", "Upper Level Folder", "song.mp3");
        // Row 0 is Upper Level Folder, so the song is row 1.
        DMSContainerItem item = app.dmsBrowseAdapter.getItem(1);
        assertEquals("object.item.audioItem", item.item.getClazz().getValue());
        assertEquals("http-get:*:audio/mpeg:*", item.item.getFirstResource().getProtocolInfo().toString());
        String url = item.getItemURI();
        // The URL path is the file's absolute path, which HttpServer maps straight back to the
        // file.
        assertEquals("http://127.0.0.1:" + CoreUpnpService.PORT + song.getAbsolutePath(), url);
        try (java.io.InputStream in = new URL(url).openStream()) {
            assertEquals("phone/Music/song.mp3", new String(in.readAllBytes()));
        }
        try {
            // A path that is not a file gets 404, which URL.openStream reports as
            // FileNotFoundException.
            new URL(url + ".gone").openStream();
            throw new AssertionError("no 404");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void checkedFilesPlayOnTheTappedRenderer() throws Exception {
        file("nas/a.mp3");
        file("nas/b.mp3");
        File gone = file("nas/gone.mp3");
        devices();
        devices.addServer("Attic NAS", new File(tmp.getRoot(), "nas"));
        Renderer bedroom = devices.addRenderer("Bedroom TV");
        Renderer kitchen = devices.addRenderer("Kitchen TV");
        launch(tmp.newFolder("phone"));
        discovered("Bedroom TV", "Kitchen TV");
        // With nothing checked, tapping a renderer only shows a toast.
        tap(app.dmrListView, "Bedroom TV");
        idle();
        assertEquals("Please first choose some files in any DMS.", ShadowToast.getTextOfLatestToast());

        browseTo("Attic NAS", "a.mp3", "b.mp3", "gone.mp3");
        tap(app.dmsBrowseView, "a.mp3");
        tap(app.dmsBrowseView, "b.mp3");
        tap(app.dmrListView, "Bedroom TV");
        // A progress dialog shows while the renderer loads; once the play has started it is
        // cleared to null.
        assertEquals("Loading...", progress());
        playing(bedroom, "a.mp3");
        waitFor("Loading ends", () -> MainActivity.mProgressDialog == null);

        // A renderer refuses a file it cannot fetch.
        tap(app.dmsBrowseView, "gone.mp3");
        // The file is deleted after it was checked but before the play, so the renderer cannot
        // fetch it.
        assertTrue(gone.delete());
        tap(app.dmrListView, "Kitchen TV");
        waitFor("refused", () -> "Failed to play this file".equals(ShadowToast.getTextOfLatestToast()));
        // The refused file leaves the kitchen renderer with an empty URI.
        assertEquals("", kitchen.uri());
    }

    @Test
    public void localPlayOpensTheFirstCheckedFileInTheViewerForItsType() throws Exception {
        File song = file("phone/Music/song.mp3");
        file("nas/README");
        devices();
        devices.addServer("Attic NAS", new File(tmp.getRoot(), "nas"));
        launch(new File(tmp.getRoot(), "phone"));
        browseTo(PHONE, "Music");
        open("Music", "Upper Level Folder", "song.mp3");
        tap(app.dmsBrowseView, "song.mp3");
        tap(app.dmrListView, "Local Play");
        // Local Play sends nothing to a renderer; it starts an ACTION_VIEW intent for the first
        // checked file.
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The phone's own file is opened by its file URI, with the MIME type derived from its
        // name.
        assertEquals("file://" + song.getAbsolutePath(), viewer.getDataString());
        assertEquals("audio/mpeg", viewer.getType());

        // A file with no extension has no type: nothing opens.
        app.findViewById(R.id.backButton).performClick();
        browseTo("Attic NAS", "README");
        tap(app.dmsBrowseView, "README");
        tap(app.dmrListView, "Local Play");
        // A file with no MIME type starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refreshRebuildsTheListsFromANewSearch() throws Exception {
        devices();
        devices.addRenderer("Bedroom TV");
        launch(tmp.newFolder("phone"));
        discovered("Bedroom TV");
        // Row 1, Bedroom TV after Local Play, is removed by hand, so only a real rebuild can bring
        // it back.
        app.dmrAdapter.remove(app.dmrAdapter.getItem(1));
        app.findViewById(R.id.refreshButton).performClick();
        assertEquals("refreshing...", progress());
        // The cleared dialog and a count of 2 together show that the refresh finished and found
        // the renderer again.
        waitFor("lists rebuilt", () -> MainActivity.mProgressDialog == null && app.dmrAdapter.getCount() == 2);
        assertEquals(Arrays.asList("Local Play", "Bedroom TV"), rows(app.dmrAdapter));
        // Only the phone's own server is listed, as no other server was added.
        assertEquals(1, app.dmsAdapter.getCount());
    }
}
