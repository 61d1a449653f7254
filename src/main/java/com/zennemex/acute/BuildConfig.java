package com.zennemex.acute;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
