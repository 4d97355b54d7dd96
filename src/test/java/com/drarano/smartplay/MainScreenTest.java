/*
 * Tests the main screen with no network devices: the first-launch guide and its paging, the help
 * button, the notification ticker set when Back is pressed and removed on quit, the quit
 * confirmation, and the hidden longer version text. Guide pages are told apart by the colour of
 * one pixel of their background bitmap.
 */
package com.drarano.smartplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Native graphics makes bitmaps hold real pixels, which page() and pageColour() compare.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest extends AppTest {

    /** The colour of the guide page on screen: each page has its own. */
    int page() {
        // Comparing this pixel with the same pixel of each guide drawable tells which page is
        // showing.
        return ((BitmapDrawable) app.findViewById(R.id.guidePage).getBackground()).getBitmap().getPixel(30, 50);
    }

    int pageColour(int i) {
        return ((BitmapDrawable) app.getResources().getDrawable(MainActivity.guide_drawable[i])).getBitmap().getPixel(30, 50);
    }

    void click(int id) {
        // performClick returns false when no click listener is set, so the assert also checks that
        // the view is wired.
        assertTrue(app.findViewById(id).performClick());
    }

    @Test
    public void firstLaunchShowsTheGuideOnce() throws Exception {
        app = Phone.start("127.0.0.1", tmp.newFolder("phone"));
        assertEquals(pageColour(0), page());
        click(R.id.prevButton); // the first page has none before it
        assertEquals(pageColour(0), page());
        // A tap on the page itself moves forward, as the next button does.
        click(R.id.guidePage);
        assertEquals(pageColour(1), page());
        click(R.id.nextButton);
        click(R.id.prevButton);
        assertEquals(pageColour(1), page());
        click(R.id.nextButton);
        click(R.id.nextButton);
        click(R.id.nextButton);
        assertEquals(pageColour(4), page());
        assertNull(app.findViewById(R.id.dmsListView));
        // Passing the last page replaces the guide with the main screen and writes config.bin.
        click(R.id.nextButton); // past the last page
        assertNotNull(app.findViewById(R.id.dmsListView));
        assertTrue(new File(app.getFilesDir(), "config.bin").exists());

        // A new storage folder but the same files dir, so the config.bin written above makes this
        // start skip the guide.
        app = Phone.start("127.0.0.1", tmp.newFolder("phone2")); // a later launch
        assertNotNull(app.findViewById(R.id.dmsListView));
    }

    @Test
    public void helpReopensTheGuide() throws Exception {
        launch(tmp.newFolder("phone"));
        click(R.id.helpButton);
        assertNotNull(app.findViewById(R.id.guidePage));
        assertNull(app.findViewById(R.id.dmsListView));
    }

    @Test
    public void noticeIsPostedBackAddsATickerAndQuittingRemovesIt() throws Exception {
        launch(tmp.newFolder("phone"));
        ShadowNotificationManager notices = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, notices.size());
        assertNull(notices.getNotification(0).tickerText);

        // Back is not consumed by onKeyDown, yet it sets the ticker on the one notification.
        assertFalse(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("Note: D-Link Smartplay is here", notices.getNotification(0).tickerText);
        // After NoticeService.add(false), the back button on the server list leaves the ticker
        // text unchanged.
        NoticeService.add(false);
        click(R.id.backButton); // on the server list
        assertEquals("Note: D-Link Smartplay is here", notices.getNotification(0).tickerText);

        // onDestroy ends the process; here the exit is refused so the test lives on.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            app.onDestroy();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        // The notification is gone, so onDestroy cancelled it before it tried to exit.
        assertEquals(0, notices.size());
    }

    @Test
    public void powerAsksAndOnlyOkQuits() throws Exception {
        launch(tmp.newFolder("phone"));
        click(R.id.powerButton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Running the looper lets the button's handler act before isFinishing is checked.
        idle();
        assertFalse(app.isFinishing());
        click(R.id.powerButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit SmartPlay\uff1f", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app.isFinishing());
    }

    @Test
    public void fiveQuickTapsOnTheVersionShowTheLongerOne() throws Exception {
        launch(tmp.newFolder("phone"));
        TextView version = (TextView) app.findViewById(R.id.version);
        // With 400 ms between taps, the five taps span more than 1.5 s and the normal version text
        // stays.
        for (int i = 0; i < 5; i++) { // five taps over more than 1.5 s
            click(R.id.version);
            Thread.sleep(400);
        }
        assertEquals(app.getString(R.string.version), version.getText().toString());
        // Five taps with no pause show version2.
        for (int i = 0; i < 5; i++)
            click(R.id.version);
        assertEquals(app.getString(R.string.version2), version.getText().toString());
    }
}
