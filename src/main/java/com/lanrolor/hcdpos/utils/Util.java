/*
 * Reads small text files, such as sysfs attributes, into one trimmed string.
 */
package com.lanrolor.hcdpos.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class Util {
	/**
	 * The file's text without surrounding whitespace, e.g. "1e2f" for a sysfs idVendor, or null
	 * when the file cannot be read.
	 */
	public static String readFileContent(String filePath) {
		StringBuilder content = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Each line gets back its newline so multi-line files keep their line breaks; trim
				// then drops the last one.
				content.append(line).append('\n');
			}
		} catch (IOException e) {
			// A missing or unreadable file gives null, which callers must tell apart from an empty
			// file's "".
			return null;
		}
		return content.toString().trim();
	}
}
