package com.weldania.sendflower;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
