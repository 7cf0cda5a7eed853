/*
 * Sorts scanner module names into two type labels, matching them against the names the software
 * decoder can report.
 */
package com.lanrolor.hcdpos.scannermanager.scannermodules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScannerModulesValues {

	private static final String MODULE_TYPE_SOFTWARE = "Software Modules";
	private static final String MODULE_TYPE_OTHER = "other modules";

	/**
	 * The module names SoftwareDecodeScanner gives: the common scanner, the names of its built-in
	 * USB camera table and the unknown USB camera.
	 */
	private static final List<String> SOFTWARE_MODULE_NAMES = new ArrayList<String>(Arrays.asList(
		"Common Software Scanner",
		"Software USB module Unknown"));

	static {
		// This loop runs after the field initializer, so it can append one name per rule, taken
		// from that rule's name column. The list is wrapped in an ArrayList because the fixed-size
		// list from Arrays.asList would reject add.
		for (String[] rule : SoftwareDecodeScanner.USB_CAMERA_ID_MATCH_RULES) {
			SOFTWARE_MODULE_NAMES.add(rule[SoftwareDecodeScanner.USB_CAMERA_ID_MATCH_RULES_INDEX_NAME]);
		}
	}

	public static String mapModuleNameToType(String moduleName) {
		// The match is exact and case-sensitive, so any name not built here, such as a Description
		// read from an xml file, gets the other label.
		if (SOFTWARE_MODULE_NAMES.contains(moduleName)) {
			return MODULE_TYPE_SOFTWARE;
		}
		return MODULE_TYPE_OTHER;
	}

	/**
	 * No module known here takes updates: the software modules answer "not supported here".
	 */
	public static boolean isScannerModuleUpdateSupport(String moduleName) {
		return false;
	}
}
