/*
 * Static helpers used across the app: the clock, sleeping, IPv4 formatting, MD5 in hex, image
 * download, and HH:MM:SS time text.
 */
package com.drarano.smartplay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;

public class Utility {
    static final long clock_ms() {
        return System.currentTimeMillis();
    }

    /**
     * Interruption is swallowed, so the sleep may end early and the interrupt flag stays cleared.
     */
    static final void sleep_ms( int msec ) {
        try {
            Thread.sleep(msec);
        } catch( Exception e ) {
        }
    }

    /**
     * The address as DhcpInfo gives it, lowest byte first: 0x0100007f gives "127.0.0.1".
     */
    static String intToIp(int ip) {
        // Each byte is shifted down and masked to 0–255; the lowest byte is printed first.
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
    }

    /**
     * The MD5 digest of the text's UTF-8 bytes as 32 lowercase hex digits.
     */
    static String getMD5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch( Exception e ) {
            // MD5 and UTF-8 must exist on every Java platform, so an error here is wrapped
            // unchecked rather than declared.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fetches and decodes an image; a response that is no image throws, as a failed fetch does.
     */
    static Bitmap downloadImage(URL url) throws IOException {
        // try-with-resources closes the stream both on return and on throw.
        try (InputStream in = url.openConnection().getInputStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null)
                throw new IOException("No image: " + url);
            return bitmap;
        }
    }

    /**
     * Seconds as "HH:MM:SS": 3725 gives "01:02:05".
     */
    static String getTimeString(long seconds) {
        // Hours do not wrap: 90000 seconds gives 25, 0 and 0, so "25:00:00".
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
