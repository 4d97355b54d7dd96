/*
 * Tests the play screen and its control of renderers: pause and resume, next and previous with
 * wrapping, picking from the play list, seeking, stopping, and moving on to the next track by
 * itself. setUp publishes a NAS and two renderers and opens the NAS's listing. play checks the
 * files and taps a renderer, then waits until that renderer plays the first file. The
 * standin.trackSeconds property is set only while setUp runs, when the renderers are added.
 */
package com.drarano.smartplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.teleal.cling.support.model.TransportState;

import standin.Renderer;

public class PlayTest extends AppTest {

    Renderer bedroom;
    Renderer kitchen;

    /** The stand-ins up, the app on its main screen with the NAS's files listed. */
    void setUp(String... files) throws Exception {
        for (String f : files)
            file("nas/" + f);
        devices();
        devices.addServer("Attic NAS", new File(tmp.getRoot(), "nas"));
        bedroom = devices.addRenderer("Bedroom TV");
        kitchen = devices.addRenderer("Kitchen TV");
        launch(tmp.newFolder("phone"));
        discovered("Attic NAS", "Bedroom TV", "Kitchen TV");
        tap(app.dmsListView, "Attic NAS");
        // The root holds only files here, so the row count equals the number of files.
        waitFor("files", () -> app.dmsBrowseAdapter.getCount() == files.length);
    }

    void play(String renderer, Renderer tv, String... files) throws Exception {
        for (String f : files)
            tap(app.dmsBrowseView, f);
        tap(app.dmrListView, renderer);
        playing(tv, files[0]);
    }

    void click(int id) throws Exception {
        Thread.sleep(510); // prev and next ignore taps within 500 ms of the last
        app.findViewById(id).performClick();
    }

    @After
    public void autoNextOn() {
        // m_autoNext is static, so a test that turns it off must not leave it off for later tests.
        MainActivity.m_autoNext = true;
    }

    @Test
    public void thePlayScreenControlsTheRendererWhoseScreenIsOpen() throws Exception {
        // With no property set, tracks are 30 s long, shown below as 00:00:30.
        System.clearProperty("standin.trackSeconds");
        setUp("one.mp3", "two.mp3", "three.mp3");
        play("Bedroom TV", bedroom, "one.mp3", "two.mp3", "three.mp3");
        tap(app.dmrListView, "Bedroom TV"); // a second tap opens its play screen
        assertEquals(java.util.Arrays.asList("one.mp3", "two.mp3", "three.mp3"), rows(app.playListAdapter));
        TextView first = (TextView) app.playListAdapter.getView(0, null, app.playList).findViewById(R.id.dmsItemTitle);
        // The current track's title is shown in bold.
        assertEquals(Typeface.BOLD, first.getTypeface().getStyle());
        TextView total = (TextView) app.findViewById(R.id.playTotalTime);
        waitFor("length shown", () -> "00:00:30".equals(total.getText().toString()));

        app.findViewById(R.id.playButton).performClick();
        waitFor("paused", () -> bedroom.state() == TransportState.PAUSED_PLAYBACK);
        app.findViewById(R.id.playButton).performClick();
        waitFor("playing", () -> bedroom.state() == TransportState.PLAYING);

        click(R.id.nextButton);
        app.findViewById(R.id.nextButton).performClick(); // too soon: ignored
        playing(bedroom, "two.mp3");
        // currentIndex counts from 0, so 1 is two.mp3.
        assertEquals(1, app.currentDMR.currentIndex);
        click(R.id.prevButton);
        playing(bedroom, "one.mp3");
        click(R.id.prevButton); // wraps to the last
        playing(bedroom, "three.mp3");
        click(R.id.nextButton); // wraps to the first
        playing(bedroom, "one.mp3");
        // Clicking row 1 of the play list jumps straight to two.mp3.
        app.playList.performItemClick(null, 1, 1);
        playing(bedroom, "two.mp3");

        SeekBar bar = (SeekBar) app.findViewById(R.id.playSeekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // Setting 20 between the start and the end of tracking acts as a drag that seeks the
        // renderer to 20 s.
        bar.setProgress(20);
        drag.onStopTrackingTouch(bar);
        waitFor("seeked", () -> bedroom.position() >= 20);

        app.findViewById(R.id.backButton1).performClick();
        assertNotNull(app.findViewById(R.id.dmsListView));

        // The kitchen's screen opened next: its buttons act on the kitchen, not the bedroom.
        play("Kitchen TV", kitchen, "three.mp3");
        tap(app.dmrListView, "Kitchen TV");
        app.findViewById(R.id.playButton).performClick();
        waitFor("kitchen paused", () -> kitchen.state() == TransportState.PAUSED_PLAYBACK);
        // The bedroom keeps playing while the kitchen's screen is in control.
        assertEquals(TransportState.PLAYING, bedroom.state());
        app.findViewById(R.id.stopButton).performClick();
        waitFor("kitchen stopped", () -> kitchen.state() == TransportState.STOPPED);
        assertEquals(TransportState.PLAYING, bedroom.state());
        assertNotNull(app.findViewById(R.id.dmsListView));
        // Stop closes the play screen and clears the clicked state of row 2, which is Kitchen TV
        // after Local Play and Bedroom TV.
        assertFalse(app.dmrAdapter.getItem(2).getDMRClickedStatus());
        assertNull(app.findViewById(R.id.playList));
        // A stop after the poller was stopped still reaches the renderer.
        app.currentDMR.play();
        waitFor("kitchen playing", () -> kitchen.state() == TransportState.PLAYING);
        app.currentDMR.stop();
        waitFor("kitchen stopped again", () -> kitchen.state() == TransportState.STOPPED);
    }

    @Test
    public void autoNextPlaysTheNextTrackWrapsAndCanBeTurnedOff() throws Exception {
        // Two-second tracks make the next track start well within the wait limit.
        System.setProperty("standin.trackSeconds", "2");
        try {
            setUp("one.mp3", "two.mp3");
        } finally {
            System.clearProperty("standin.trackSeconds");
        }
        play("Bedroom TV", bedroom, "one.mp3", "two.mp3");
        playing(bedroom, "two.mp3");
        // After the last track, the first plays again.
        playing(bedroom, "one.mp3"); // after the last, the first

        tap(app.dmrListView, "Bedroom TV");
        app.findViewById(R.id.autoNextButton).performClick();
        assertFalse(MainActivity.m_autoNext);
        // The 3 s sleep is longer than a track, so if the next track had started it would show
        // here.
        waitFor("track ends", () -> bedroom.state() == TransportState.STOPPED);
        Thread.sleep(3000);
        assertEquals(TransportState.STOPPED, bedroom.state());
        assertEquals(true, bedroom.uri().endsWith("/one.mp3"));
        // Turning auto-next back on moves from the stopped one.mp3 to two.mp3.
        app.findViewById(R.id.autoNextButton).performClick();
        playing(bedroom, "two.mp3");
    }
}
