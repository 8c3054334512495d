package com.norvivan.androidapp;

public final class BuildConfig {
    /** a release build */
    public static final boolean DEBUG = false;
}
