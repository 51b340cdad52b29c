package com.garlator.sdccore.utils;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

public class HttpUtil {

	/**
	 * All values of the header, the name matched ignoring case; null when the header is absent.
	 */
	public static List<String> getHttpHeaders(MultivaluedMap<String, String> headers, String name) {
		if (headers == null || name == null) {
			return null;
		}
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			if (name.equalsIgnoreCase(header.getKey())) {
				return header.getValue();
			}
		}
		return null;
	}

	/**
	 * First value of the header, or null when it is absent or has no value.
	 */
	public static String getHttpHeader(MultivaluedMap<String, String> headers, String name) {
		List<String> values = getHttpHeaders(headers, name);
		return (values == null || values.isEmpty()) ? null : values.get(0);
	}
}
