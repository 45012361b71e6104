package com.ralverio.companionutil;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
