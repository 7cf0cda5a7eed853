/*
 * Passes property reads straight through to the platform's android.os.SystemProperties.
 */
package com.lanrolor.hcdpos.utils;

public class SystemProperties {
	/**
	 * Reads an Android system property, giving def when it is unset.
	 */
	public static String get(String key, String def) {
		return android.os.SystemProperties.get(key, def);
	}
}
