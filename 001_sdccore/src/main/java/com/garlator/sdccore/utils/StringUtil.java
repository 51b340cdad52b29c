package com.garlator.sdccore.utils;

public class StringUtil {

	/**
	 * True only for a non-empty text of ASCII digits 0-9; null, signs, spaces and dots give false.
	 */
	public static boolean isNumeric(String text) {
		if (text == null || text.isEmpty()) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}
}
