/*
 * Runs the app's MainActivity through Phone for a set number of seconds, then paints its whole
 * window into a bitmap and saves it as a PNG before stopping Phone.
 */
package com.drarano.smartplay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its users do, on Robolectric as the phone: mvn -q test -Dtest=Start, with the
 * settings smartplay.wifi (the phone's Wi-Fi address, 127.0.0.1), smartplay.storage (the folder
 * that stands for external storage, target/storage) and smartplay.seconds (how long the app runs,
 * 10). The screen is saved as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Phone.start(System.getProperty("smartplay.wifi", "127.0.0.1"),
                new File(System.getProperty("smartplay.storage", "target/storage")));
        // Seconds become milliseconds as a long, so 10 gives 10000, and the condition always
        // answers false.
        Phone.idle(Integer.getInteger("smartplay.seconds", 10) * 1000L, () -> false);

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out window's size, and createBitmap throws if either side is
        // 0, so the window must already be laid out here.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wi-Fi address " + CoreUpnpService.HOST + "; the screen: " + png.getAbsolutePath());
        Phone.stop();
    }
}
