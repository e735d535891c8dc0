package com.lorrimex.colorfulnails;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
