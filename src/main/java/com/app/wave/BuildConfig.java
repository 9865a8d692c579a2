package com.app.wave;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
