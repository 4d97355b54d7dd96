/*
 * Base class for the Robolectric tests. Each test launches the app through Phone on loopback, adds
 * Devices when it needs them, and reads the app's adapters and views directly. Waiting is done by
 * polling: waitFor calls Phone.idle, which runs the main looper until a condition holds or 20 s
 * pass, and fails with a message naming what was awaited. stopAll runs after each test and
 * destroys the core service and the test's devices, so the next start begins clean.
 */
package com.drarano.smartplay;

import static org.junit.Assert.assertTrue;

import android.widget.Adapter;
import android.widget.AdapterView;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.support.model.TransportState;

import standin.Devices;
import standin.Renderer;

/** The app started as Start does it, on loopback, with stand-in devices where a test needs them. */
@RunWith(RobolectricTestRunner.class)
abstract class AppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    MainActivity app;
    Devices devices;

    /** A launch after the first: the guide was seen, so the main screen opens. */
    MainActivity launch(File storage) throws Exception {
        // Only the existence of config.bin matters, so an empty file is enough to mark the guide
        // as seen.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "config.bin").createNewFile();
        return app = Phone.start("127.0.0.1", storage);
    }

    Devices devices() throws Exception {
        return devices = new Devices(InetAddress.getByName("127.0.0.1"));
    }

    File file(String path) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        // The content written is the relative path itself, so a body read back over HTTP shows
        // which file was served.
        java.nio.file.Files.write(f.toPath(), path.getBytes());
        return f;
    }

    @After
    public void stopAll() {
        Phone.stop();
        if (devices != null)
            devices.stop();
    }

    /** Waits until each named device is listed whole, its services known (not only its discovery begun). */
    void discovered(String... names) throws Exception {
        // A device counts only once it has services and its name is one of those given; every name
        // must be counted, so two names need two ready devices.
        waitFor("discovered " + Arrays.toString(names), () -> {
            List<Device<?, ?, ?>> listed = new ArrayList<Device<?, ?, ?>>();
            for (int i = 0; i < app.dmsAdapter.getCount(); i++)
                listed.add(app.dmsAdapter.getItem(i).dmsDevice);
            for (int i = 0; i < app.dmrAdapter.getCount(); i++)
                listed.add(app.dmrAdapter.getItem(i).dmrDevice);
            int ready = 0;
            for (Device<?, ?, ?> d : listed)
                if (d != null && d.hasServices() && Arrays.asList(names).contains(d.getDetails().getFriendlyName()))
                    ready++;
            return ready == names.length;
        });
    }

    static void playing(Renderer tv, String file) throws Exception {
        // Matching the URI's ending checks which file plays, not only that something plays.
        waitFor(file + " playing", () -> tv.state() == TransportState.PLAYING && tv.uri().endsWith("/" + file));
    }

    /** The message of the last progress dialog shown, hidden or not. */
    static String progress() {
        // The latest dialog is read even after it was dismissed, so a dialog that closes quickly
        // can still be checked.
        return org.robolectric.Shadows.shadowOf((android.app.ProgressDialog) org.robolectric.shadows.ShadowDialog
                .getLatestDialog()).getMessage().toString();
    }

    static void idle() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, BooleanSupplier done) throws Exception {
        assertTrue(what, Phone.idle(20000, done));
    }

    static List<String> rows(Adapter adapter) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(adapter.getItem(i).toString());
        return rows;
    }

    /** Taps the row titled title, as a finger does. */
    static void tap(AdapterView<?> list, String title) {
        int i = rows(list.getAdapter()).indexOf(title);
        // On failure the message lists every row, to show what was there instead.
        assertTrue(title + " in " + rows(list.getAdapter()), i >= 0);
        // The row view is built afresh for the click, so the row need not be laid out on screen.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }
}
