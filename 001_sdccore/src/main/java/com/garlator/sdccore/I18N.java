package com.garlator.sdccore;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * User texts from the resource bundle "messages" (messages.properties, UTF-8). A missing key is
 * logged and the key itself is returned.
 */
public class I18N {

	private static final Logger logger = LogManager.getLogger(I18N.class);

	private static final ResourceBundle bundle = loadBundle();

	private static ResourceBundle loadBundle() {
		try {
			return ResourceBundle.getBundle("messages");
		} catch (MissingResourceException e) {
			logger.error("Resource bundle 'messages' not found", e);
			return null;
		}
	}

	public static String text(String key) {
		if (bundle != null && key != null && bundle.containsKey(key)) {
			return bundle.getString(key);
		}
		logger.warn("Missing text for key {}", key);
		return key;
	}
}
