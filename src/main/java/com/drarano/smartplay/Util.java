package com.drarano.smartplay;

public class Util {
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
}
