package com.drasator.apps.radio;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
