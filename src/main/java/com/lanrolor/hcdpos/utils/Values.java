/*
 * Gives callers the SDK version string, a constant.
 */
package com.lanrolor.hcdpos.utils;

public class Values {
	// keep in step with the version in pom.xml
	private static final String SDK_VERSION = "1.0.0";

	public static String getSDKVersion() {
		return SDK_VERSION;
	}
}
