package com.garlator.sdccore.printimage;

import com.garlator.sdccore.utils.DateTimeUtil;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Locale;

/**
 * Number and date formatting for the printed receipts and reports.
 */
public class NPrintUtil {

	// SQL timestamp text, e.g. "2024-03-01 10:15:30" or "2024-03-01 10:15:30.0"
	private static final DateTimeFormatter SQL_DATE_TIME_FORMATTER = new DateTimeFormatterBuilder()
			.appendPattern("yyyy-MM-dd HH:mm:ss")
			.optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
			.toFormatter();

	private static final String CYRILLIC = "АБВГДЂЕЖЗИЈКЛЉМНЊОПРСТЋУФХЦЧЏШабвгдђежзијклљмнњопрстћуфхцчџш";
	private static final String[] LATIN = { "A", "B", "V", "G", "D", "Đ", "E", "Ž", "Z", "I", "J", "K", "L", "Lj",
			"M", "N", "Nj", "O", "P", "R", "S", "T", "Ć", "U", "F", "H", "C", "Č", "Dž", "Š", "a", "b", "v", "g", "d",
			"đ", "e", "ž", "z", "i", "j", "k", "l", "lj", "m", "n", "nj", "o", "p", "r", "s", "t", "ć", "u", "f", "h",
			"c", "č", "dž", "š" };

	/**
	 * Quantity with three decimals and '.' as separator: 2 gives "2.000".
	 */
	public static String decimalFormatOnThree(double value) {
		return format("0.000", value);
	}

	/**
	 * Amount with two decimals and '.' as separator, zeros kept: 150 gives "150.00".
	 */
	public static String decimalFormatOnTwoWithZero(double value) {
		return format("0.00", value);
	}

	private static String format(String pattern, double value) {
		DecimalFormat decimalFormat = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
		decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
		String result = decimalFormat.format(value);
		// -0.0 or a tiny negative rounds to "-0.00"
		return result.matches("-0\\.0+") ? result.substring(1) : result;
	}

	/**
	 * Serbian Cyrillic letters to their Latin form (the receipts are printed in Latin), e.g. a tax
	 * label "Ђ" becomes "Đ". Other characters stay as they are.
	 */
	public static String replaceCyrillicToUnicode(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			int index = CYRILLIC.indexOf(c);
			sb.append(index >= 0 ? LATIN[index] : String.valueOf(c));
		}
		return sb.toString();
	}

	/**
	 * ISO-8601 SDC time to the receipt form "dd.MM.yyyy. HH:mm:ss" (local zone), "" if not parsable.
	 */
	public static String textDatefromISO8601(String dateTime) {
		return DateTimeUtil.toReceiptDateTimeString(dateTime);
	}

	/**
	 * SQL time "yyyy-MM-dd HH:mm:ss[.S]" to the receipt form "dd.MM.yyyy. HH:mm:ss", "" if not parsable.
	 */
	public static String textDatefromSQL(String dateTime) {
		try {
			return DateTimeUtil.toReceiptDateTimeString(LocalDateTime.parse(dateTime, SQL_DATE_TIME_FORMATTER));
		} catch (Exception e) {
			return "";
		}
	}
}
