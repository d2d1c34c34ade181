package com.quaronix.tipcalc;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
