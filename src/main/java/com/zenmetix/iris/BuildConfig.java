package com.zenmetix.iris;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
