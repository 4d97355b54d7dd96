package com.drarano.smartplay;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
