/*
 * Holds the log tag and a logging flag tied to BuildConfig.DEBUG.
 */
package com.belravia.wifiroamingfix;

/**
 * Global constants
 */
public class WssGlobals {

    static final String LOG_TAG = "WSS";
    static final boolean LOG = BuildConfig.DEBUG;
}
