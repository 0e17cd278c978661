package com.belravia.wifiroamingfix;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
