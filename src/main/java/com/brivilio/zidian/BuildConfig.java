package com.brivilio.zidian;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
