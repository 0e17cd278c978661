package com.belravia.wifiroamingfix;

/**
 * No-op in this build: any arguments are accepted and nothing is recorded.
 */
public class FLog {

	// Logging is disabled in this build
	public static void i(final String... pMsg) {
	}
}
