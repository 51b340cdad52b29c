/*
 * Converts between text, Date, LocalDateTime and ZonedDateTime values, and formats times for
 * receipts and file names. It also checks which of two text shapes a string has and flags a large
 * backward jump of the SDC clock. stringToZonedDateTime and toLocalDateTimeString tell the two
 * shapes apart the same way: they try the local parse first and the ISO zoned parse second. All
 * members are static.
 */
package com.garlator.sdccore.utils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DateTimeUtil {

	private static final Logger logger = LogManager.getLogger(DateTimeUtil.class);

	public static final String FILE_NAME_DATE_TIME_FORMAT = "ddMMyyyy_HHmmss";

	/**
	 * Each pattern has two optional sections, so either a 'T' or a space may separate date and
	 * time. The Z in the zoned pattern expects an offset such as +0100.
	 */
	public static DateTimeFormatter ZONED_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("[yyyy-MM-dd'T'HH:mm:ssZ][yyyy-MM-dd HH:mm:ssZ]");
	public static DateTimeFormatter LOCAL_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("[yyyy-MM-dd'T'HH:mm:ss][yyyy-MM-dd HH:mm:ss]");

	// allowed SDC time difference (4h)
	private static final long ALLOWED_SDC_TIME_DIFF_SECONDS = 14400;
	
	public static LocalDateTime dateToLocalDateTime(Date dateToConvert) {
	    // The result depends on the host's default time zone.
	    return 
	    		Instant.ofEpochMilli(dateToConvert.getTime())
	    			.atZone(ZoneId.systemDefault())
	    			.toLocalDateTime();
	}
	
	public static boolean isValidLocalDateTime(String localDateTimeAsString) {
		try {
			// The whole text must match, so a string carrying an offset fails here and falls
			// through to the zoned check.
			LocalDateTime.parse(localDateTimeAsString, LOCAL_DATE_TIME_FORMATTER);
			return true;
		} catch(Exception exc) {
			return false;
		}
	}
	
	public static boolean isValidZonedDateTime(String zonedDateTimeAsString) {
		try {
			// Uses the ISO zoned format, which needs a 'T' and an offset such as +01:00, so the
			// space-separated form that ZONED_DATE_TIME_FORMATTER accepts is rejected here.
			ZonedDateTime.parse(zonedDateTimeAsString);
			return true;
		} catch(Exception exc) {
			return false;
		}
	}

	public static ZonedDateTime toZonedDateTime(String localDateTimeAsString, ZoneId zoneId) {
		// The default ISO local parse needs a 'T' separator and throws DateTimeParseException on
		// other input, unlike the checked parses below.
		LocalDateTime ldt = LocalDateTime.parse(localDateTimeAsString);
		return ldt.atZone(zoneId);
	}
	
	public static ZonedDateTime toZonedUtcDateTime(String localDateTimeAsString) {
		return toZonedDateTime(localDateTimeAsString, ZoneId.of("UTC"));
	}
	
	public static ZonedDateTime stringToZonedDateTime(String dateTimeAsString, ZoneId zoneId) {
		if (isValidLocalDateTime(dateTimeAsString)) {
			LocalDateTime localDateTime = LocalDateTime.parse(dateTimeAsString, LOCAL_DATE_TIME_FORMATTER);
			return localDateTime.atZone(zoneId);
		}
		else if (isValidZonedDateTime(dateTimeAsString)) {
			// A string with its own offset keeps it; zoneId is applied only to local text.
			return ZonedDateTime.parse(dateTimeAsString);
		}
		else {
			return null;
		}
	}
	
	public static String toLocalDateTimeString(String dateTimeAsString, ZoneId zoneId) {
		if (isValidLocalDateTime(dateTimeAsString)) {			
			// Local text is formatted as is, without zone conversion. Only zoned text is shifted
			// to zoneId first, so "…T10:00:00+02:00" with UTC prints 08:00:00.
			LocalDateTime localDateTime = LocalDateTime.parse(dateTimeAsString, LOCAL_DATE_TIME_FORMATTER);			
			return localDateTime.format(DateTimeFormatter.ofPattern("dd.MM.yyyy. HH:mm:ss"));
		}
		else if (isValidZonedDateTime(dateTimeAsString)) {
			ZonedDateTime zonedDateTime = ZonedDateTime.parse(dateTimeAsString).withZoneSameInstant(zoneId);
			return zonedDateTime.toLocalDateTime().format(DateTimeFormatter.ofPattern("dd.MM.yyyy. HH:mm:ss"));
		}
		else {
			// Unparseable text yields an empty string rather than an exception.
			return "";
		}
	}
	
	public static String toReceiptDateTimeString(String dateTimeAsString) {
		return toLocalDateTimeString(dateTimeAsString, ZoneId.systemDefault());
	}
	
	public static String toReceiptDateTimeString(LocalDateTime localDateTime) {
		return localDateTime.format(DateTimeFormatter.ofPattern("dd.MM.yyyy. HH:mm:ss"));
	}
	
	public static String toFileNameDateTimeString(LocalDateTime localDateTime) {
		return localDateTime.format(DateTimeFormatter.ofPattern(FILE_NAME_DATE_TIME_FORMAT));
	}
	
	public static String toFormattedString(ZonedDateTime zonedDateTime, String pattern) {		
		return zonedDateTime.format(DateTimeFormatter.ofPattern(pattern));
	}
	
	public static String toFormattedString(ZonedDateTime zonedDateTime) {
		return toFormattedString(zonedDateTime, "yyyy-MM-dd'T'HH:mm:ssZ");		
	}
	
	/**
	 * Checks if SDC time has been messed up.
	 *
	 * @param previousInSeconds - previous SDC time in seconds (epoch).
	 * @param currentInSeconds - current time in seconds (epoch).
	 * @return true - if SDC time messed up.
	 */
	public static boolean isSdcDatetimeMessedUp(long previousInSeconds, long currentInSeconds) {
		// Only a backward jump counts. Previous 20000 and current 5000 differ by 15000, which is
		// above 14400, so the result is true. A current time ahead of the previous one by any
		// amount gives false.
		boolean messedUp = previousInSeconds - currentInSeconds > ALLOWED_SDC_TIME_DIFF_SECONDS;
		if (messedUp) {
			logger.info("SDC time messed up: current={}, previous={}", currentInSeconds, previousInSeconds);
		}
		return messedUp;
	}
}
