package com.jalnonia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
