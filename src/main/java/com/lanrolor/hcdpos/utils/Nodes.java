/*
 * Finds the tty of the printer MCU through a system property, and checks node strings for null or
 * empty.
 */
package com.lanrolor.hcdpos.utils;

public class Nodes {
	// the tty device the printer MCU hangs on, set in the device configuration
	private static final String MCU_TTY_DEVICE_PROPERTY = "ro.rk.hw.mcu_tty";

	public static String getMCUTTYDevice() {
		// An unset property gives "", which isNodeAbnormalString treats as abnormal.
		return SystemProperties.get(MCU_TTY_DEVICE_PROPERTY, "");
	}

	public static boolean isNodeAbnormalString(String node) {
		return (null == node) || node.isEmpty();
	}
}
