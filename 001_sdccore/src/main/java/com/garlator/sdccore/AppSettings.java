/*
 * Reads and writes the SDC's key/value settings file and answers typed getters with fallbacks.
 * getInstance creates the single instance on first call and loads the file once. loadProperties
 * fills a fresh OrderedProperties and only then swaps it in, so a reader never sees a half-filled
 * one. Getters read whichever object is current without locking and rely on the volatile field for
 * that. setPropertyAndSave changes the current object in place and then rewrites the whole file
 * from it.
 */
package com.garlator.sdccore;

import com.garlator.sdccore.utils.StringUtil;
import com.garlator.sdccore.utils.helpers.OrderedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Settings of this SDC, kept in ../config.properties (relative to the working directory) in the
 * order they were written. A missing file or key gives the defaults of the settings dialog.
 */
public class AppSettings {

	private static final Logger logger = LogManager.getLogger(AppSettings.class);

	public static final String SETTINGS_FILE = "../config.properties";

	public static final String KEY_SDC_SERIAL_NUMBER = "sdcSerialNumber";
	public static final String KEY_POS_PRINTER_LINE_WIDTH_CHARS = "posPrinterLineWidthChars";
	public static final String KEY_SMART_CARD_READER_NAME = "smartCardReaderName";
	public static final String KEY_SDC_TCP_PORT = "sdcTcpPort";

	private static final String DEFAULT_POS_PRINTER_LINE_WIDTH_CHARS = "57";
	private static final int DEFAULT_SDC_TCP_PORT = 8085;

	private static AppSettings instance;

	/**
	 * Replaced as a whole by loadProperties and setProperties; volatile so the unsynchronized
	 * getters see the latest object.
	 */
	private volatile OrderedProperties properties = new OrderedProperties();

	private AppSettings() {
	}

	public static synchronized AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
			try {
				// If loading fails, the instance keeps its empty initial properties, so every
				// getter falls back to its default.
				instance.loadProperties();
			} catch (IOException e) {
				logger.error("Settings could not be read from {}, using defaults", SETTINGS_FILE, e);
			}
		}
		return instance;
	}

	public synchronized void loadProperties() throws IOException {
		OrderedProperties loaded = new OrderedProperties();
		File file = new File(SETTINGS_FILE);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				loaded.load(in);
			}
		} else {
			logger.info("No settings file {}, using defaults", file.getAbsolutePath());
		}
		// Assigned only after a successful read; an IOException from load leaves the previous
		// settings in force.
		properties = loaded;
	}

	public synchronized void saveProperties() throws IOException {
		// FileOutputStream truncates the file first, so the stored properties replace everything
		// that was in it.
		try (OutputStream out = new FileOutputStream(SETTINGS_FILE)) {
			properties.store(out, "SDC settings");
		}
	}

	public synchronized void setProperties(OrderedProperties properties) {
		this.properties = properties;
	}

	/**
	 * The settings in force; the settings dialog edits a copy of its own and hands it back through
	 * setProperties.
	 */
	public OrderedProperties getProperties() {
		return properties;
	}

	public synchronized void setPropertyAndSave(String key, String value) throws IOException {
		properties.setProperty(key, value);
		saveProperties();
	}

	public String getDeviceSerialNumberMrc() {
		// A missing key gives an empty string, which isSdcSerialNumberDefined in AppState treats
		// as not defined.
		return properties.getProperty(KEY_SDC_SERIAL_NUMBER, "");
	}

	public String getPosPrinterLineWidthChars() {
		String value = properties.getProperty(KEY_POS_PRINTER_LINE_WIDTH_CHARS);
		// Missing, empty or whitespace-only values all give 57.
		return StringUtils.isBlank(value) ? DEFAULT_POS_PRINTER_LINE_WIDTH_CHARS : value;
	}

	public String getDefaultSmartCardReaderName() {
		return properties.getProperty(KEY_SMART_CARD_READER_NAME);
	}

	public int getSdcTcpPort() {
		String value = properties.getProperty(KEY_SDC_TCP_PORT);
		// Any value StringUtil.isNumeric rejects gives port 8085; an accepted value is returned as
		// parsed, with no range check.
		return StringUtil.isNumeric(value) ? Integer.parseInt(value) : DEFAULT_SDC_TCP_PORT;
	}
}
