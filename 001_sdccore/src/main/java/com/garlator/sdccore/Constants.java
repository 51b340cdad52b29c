package com.garlator.sdccore;

import java.util.List;

/**
 * Fixed values of this SDC. Make, model and software version are the texts the status bar shows.
 */
public class Constants {

	// Accept-Language values the invoice endpoint accepts (exact match) and v3/status reports.
	public static final List<String> SDC_SUPPORTED_LANGUAGES = List.of("sr-Cyrl-RS", "sr-Latn-RS", "en-US");

	public static final String SDC_MAKE = "Example Vendor Ltd";
	public static final String SDC_MODEL = "Master LPFR";
	public static final String SDC_SOFTWARE_VERSION = "1.1";
	public static final String SDC_HARDWARE_VERSION = "1.0";
	// Version of the local API the POS talks to (v3 endpoints).
	public static final String SDC_PROTOCOL_VERSION = "3.0";

	private Constants() {
	}
}
