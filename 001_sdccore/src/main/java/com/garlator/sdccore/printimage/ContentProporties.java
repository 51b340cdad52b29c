/*
 * Builds fixed-width text rows for receipts: padded pairs, centred text, separator lines, wrapped
 * paragraphs and payment labels. Most pair layouts go through textWithSpaceBetween, and callers
 * pass it a target width made from the left text's length plus a column constant, so that constant
 * sets where the right text lands. The column constants shrink when the printer width is at most
 * EsPosPrinterStandardOldPrint.NUMBER_CHAR_SET.
 */
package com.garlator.sdccore.printimage;

public class ContentProporties {
	
	/**
	 * Repeats the string one time fewer than numOfCharacters, so ("-", 5) gives "----". A zero or
	 * negative count gives an empty string.
	 */
	protected static String makeLineWithString(String string, int numOfCharacters) {
		
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < numOfCharacters - 1; i++) {
			sb.append(string);
		}
		
		return sb.toString();

	}
	
	public static String taxMarkNameLineImage(String mark, String name,int numberChar) {
		int columnWidth = 15;
		// At 30 characters or fewer the name sits closer to the mark: with mark "A" and name "B"
		// the gap is 8 spaces instead of 11.
		if(numberChar<=EsPosPrinterStandardOldPrint.NUMBER_CHAR_SET)columnWidth=12;
		return textWithSpaceBetween(mark, name,columnWidth);
	}
	
	public static String taxRateVatLineImage(String rate, String vat,int numberChar) {
		int columnWidth = 14;
		if(numberChar<=EsPosPrinterStandardOldPrint.NUMBER_CHAR_SET)columnWidth=10;
		int rLength = rate.length();
		// Because the width includes the rate's length, the gap depends only on the vat text: it
		// is columnWidth - vat.length() - 2 spaces, for example 7 spaces for vat "12.50" at width
		// 14.
		return textWithSpaceBetween(rate, vat, rLength + columnWidth);
	}
	
	public String taxMarkNameLine(String mark, String name) {
		return textWithSpaceBetween(mark, name, 15);
	}
	
	public String taxRateVatLine(String rate, String vat) {
		int rLength = rate.length();
		return textWithSpaceBetween(rate, vat, rLength + 14);
	}
	
	public static String formatOnThree(double value) {
		return NPrintUtil.decimalFormatOnThree(value);
	}
	
	public static String formatOnTwo(double value) {
		return NPrintUtil.decimalFormatOnTwoWithZero(value);
	}
	
	public static String methodName(String key) {
		// Matching ignores case, so "Cash" and "CASH" map to the same label. Any unlisted key
		// returns an empty string.
		if (key.toLowerCase().equals("cash")) {
			return "Gotovina:";
		} else if (key.toLowerCase().equals("card")) {
			return "Platna Kartica:";
		} else if (key.toLowerCase().equals("check")) {
			return "Cek:";
		} else if (key.toLowerCase().equals("wiretransfer")) {
			return "Prenos na račun:";
		} else if (key.toLowerCase().equals("voucher")) {
			return "Vaucer:";
		} else if (key.toLowerCase().equals("mobilemoney")) {
			return "Instant placanje:";
		} else if (key.toLowerCase().equals("other")) {
			return "Ostalo:";
		}
		return "";
	}
	
	public static String newRow() {
		return "\n";
	}

	public String spaces(int spacesCount) {

		StringBuilder result = new StringBuilder();

		for(int i = 0; i < spacesCount - 1; i++) {
			result.append(" ");
		}

		return result.toString();
	}
	
	public static String makeLineWithChar(char lineChar, int printerNumOfCharacters) {
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < printerNumOfCharacters - 1; i++) {
			sb.append(lineChar);
		}
		
		return sb.toString();
	}
	
	public static String contentInTheMiddle(String content, int printerNumOfCharacters) {
		
		// The text is right-aligned in a field of (width - length) / 2 + length - 1 chars, which
		// leaves (width - length) / 2 - 1 leading spaces; "ABC" at width 32 gets a 16-wide field
		// with 13 spaces.
		int numOfChars = ((printerNumOfCharacters - content.length()) / 2) + content.length() - 1;
		
		
		return String.format("%" + numOfChars + "s", content);
	}
	
	public String contentAtTheEnd(String content, int printerNumOfCharacters) {
		
		// Right-aligns the content so it ends two columns before the printer width. Longer content
		// is left unpadded, not cut.
		int numOfChars = printerNumOfCharacters - 2;
		
		
		return String.format("%" + numOfChars + "s", content);
	}
	
	public String makeMultiRowContent(String content, int printerNumOfCharacters) {
		
		StringBuilder multiContent = new StringBuilder();
		
		while(content.length() != 0) {
			
			// Chunks are width - 2 chars, each with a leading space, while a remainder of exactly
			// width or width - 1 chars stays on one line. At width 10, a 20-char text gives chunks
			// of 8, 8 and 4.
			if(content.length() > printerNumOfCharacters) {
				
				multiContent.append(" ");
				multiContent.append(content.substring(0, printerNumOfCharacters - 2));
				multiContent.append(newRow());
				
				content = content.substring(printerNumOfCharacters - 2);
				
				continue;
				
			}
			
			multiContent.append(" ");
			multiContent.append(content);
			
			content = "";
			
		}
		
		return multiContent.toString();
		
	}

	public static String textInTheMiddleWithSigns(String text, char sign, int printerNumOfCharacters) {

		
		int rest = printerNumOfCharacters - text.length();
		int before = rest / 2;
		int after = before;

		// An odd remainder puts the extra sign before the text, so "AB" with '*' at width 7 gives
		// "***AB**".
		if(rest % 2 != 0) {
			before = before + 1;
		}
		
		StringBuilder result = new StringBuilder();

		for(int i = 0; i < before; i++) {			
			result.append(sign);
		}
		
		result.append(text);

		for(int i = 0; i < after; i++) {			
			result.append(sign);
		}

		return result.toString();
		
	}
	
	public static String textWithSpaceBetween(String left, String right, int printerNumOfCharacters) {

		int rest = printerNumOfCharacters - left.length() - right.length();

		StringBuilder result = new StringBuilder();

		// The result opens with one space and gets rest - 2 padding spaces, so it is one char
		// shorter than the width whenever the pair fits. When rest is below 2, no padding is added
		// and the two texts touch.
		result.append(" ");

		result.append(left);

		for(int i = 0; i < rest - 2; i++) {			
			result.append(" ");
		}
		
		result.append(right);


		return result.toString();
		
	}

	/**
	 * Gives the same output as textWithSpaceBetween, built by string concatenation on an instance.
	 */
	public String textWithSpaceBetween1(String left, String right, int printerNumOfCharacters) {

		int rest = printerNumOfCharacters - left.length() - right.length();

		String result = "";

		result = result + " ";

		result = result + left;

		for(int i = 0; i < rest - 2; i++) {			
			result = result + " ";
		}
		
		result = result + right;


		return result;
		
	}
	
	public static String qunatitySumLine(String quantity, String sum) {
		int qLength = quantity.length();
		// The width includes the quantity's length, so the sum follows a gap of 13 - sum.length()
		// spaces whatever the quantity is.
		return textWithSpaceBetween(quantity, sum, qLength + 15);
	}
	
	public static String priceLine(String empty, String price) {
		// With a fixed width of 14 the gap is 12 minus both lengths, so an empty left text leaves
		// 12 - price.length() spaces.
		return textWithSpaceBetween(empty, price, 14);
	}
	
}
