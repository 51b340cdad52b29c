/*
 * Builds and reads fixed byte layouts: decimal digits one per byte, big- or little-endian integers
 * of fixed width, ASCII fields padded with leading zeros, amounts cut to 7 bytes, and millisecond
 * timestamps. convertInvoiceRequestToApduBytes chains these helpers into one invoice record, while
 * isAuditRequired and parseApiVersion decode fixed byte layouts back into values. A separate group
 * converts between text, hex and bit strings, passing through hex at eight bits per character. All
 * methods are static and keep no state.
 */
package com.garlator.sdccore.utils;

import com.garlator.sdccore.api.model.invoice.InvoiceRequest;
import com.garlator.sdccore.model.invoice.CalculatedInvoice;
import com.garlator.sdccore.model.invoice.CalculatedTaxCategoryAmount;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class ApduUtil {

	// Number to Binary Coded Digits byte array
	public static byte[] toBcdByteArray(final int num) {		
		// Digits are collected least significant first and then reversed. Each byte holds one
		// decimal digit, not two packed nibbles, so 305 gives {3, 0, 5} and 0 gives {0}. A
		// negative number skips the loop and yields an empty array.
		final List<Byte> listOfBytes = new ArrayList<>();
		int remaining = num;
		while (remaining >= 0) {
			final byte digit = (byte) (remaining % 10);
			listOfBytes.add(digit);
			remaining = remaining / 10;
			// Breaking here rather than at the loop test lets 0 still emit one digit.
			if (remaining == 0) {
				break;
			}
		}				
		Collections.reverse(listOfBytes);		
		final Byte[] bytes = new Byte[listOfBytes.size()];
		return ArrayUtils.toPrimitive(listOfBytes.toArray(bytes));
	}
	
	// String numeric to Binary Coded Digits byte array
	public static byte[] toBcdByteArray(final String num) {
		// Produces one byte per character and keeps leading zeros, so "0042" gives {0, 0, 4, 2}. A
		// non-digit character makes Byte.parseByte throw NumberFormatException, and an empty
		// string gives an empty array.
		final List<Byte> listOfBytes = new ArrayList<>();
		final int length = num.length();
		for (int i = 0; i < length; i++) {			
			final String digit = num.substring(i, i+1);
			listOfBytes.add(Byte.parseByte(digit));			
		}		
		final Byte[] bytes = new Byte[listOfBytes.size()];
		return ArrayUtils.toPrimitive(listOfBytes.toArray(bytes));			
	}
	
	// Get APDU pin
	public static byte[] getApduPin(String pin) {
		// The String overload keeps the PIN's leading zeros, one digit per byte.
		return toBcdByteArray(pin);
	}
	
	// Get Hex encoded byte array
	public static byte[] getHexEncodedByteArray(String data) {
		// Returns the text's ASCII bytes, not a hex decoding. A character outside ASCII becomes
		// the charset's replacement byte '?'.
		return data.getBytes(StandardCharsets.US_ASCII);
	}
	
	/**
	 * Eight bytes, most significant first: 1 becomes {0,0,0,0,0,0,0,1}.
	 */
	public static byte[] convertToBEByteArray(long value) {
		ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
		buffer.order(java.nio.ByteOrder.BIG_ENDIAN);
		buffer.putLong(value);
		return buffer.array();
	}
	
	/**
	 * The same eight bytes in reverse order: 1 becomes {1,0,0,0,0,0,0,0}.
	 */
	public static byte[] convertToLEByteArray(long value) {
		ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
		buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);
		buffer.putLong(value);
		return buffer.array();
	}
	
	/**
	 * These are the four-byte counterparts of the long conversions above, with the same byte
	 * orders.
	 */
	public static byte[] convertToBEByteArray(int value) {
		ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
		buffer.order(java.nio.ByteOrder.BIG_ENDIAN);
		buffer.putInt(value);
		return buffer.array();
	}
	
	public static byte[] convertToLEByteArray(int value) {
		ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
		buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(value);
		return buffer.array();
	}
	
	public static long bytesBEToLong(byte[] bytes) {
		return bytesBEToLong(bytes, false);
	}
	
	/**
	 * Without padding the array must be exactly 8 bytes: fewer leave getLong short of data
	 * (BufferUnderflowException), and more overflow the buffer. With padding, zeros go in front,
	 * so a shorter array reads as an unsigned value: {0x01, 0x00} gives 256.
	 */
	public static long bytesBEToLong(byte[] bytes, boolean appendZeroesIfNeeded) {
		ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
		buffer.order(java.nio.ByteOrder.BIG_ENDIAN);
		
		if (appendZeroesIfNeeded && bytes.length < Long.BYTES) {			
			int zeroesToFill = Long.BYTES - bytes.length;
			while (zeroesToFill > 0) {
				buffer.put((byte)0);
				zeroesToFill--;
			}			
		}
		
		buffer.put(bytes);
		// flip moves the read position back to 0 and limits reads to the bytes actually written.
		buffer.flip();
		return buffer.getLong();
	}
	
	public static int bytesBEToInt(byte[] bytes) {
		return bytesBEToInt(bytes, false);
	}
	
	/**
	 * Follows the same rules as bytesBEToLong, but with a 4-byte width: padded {0x01} gives 1.
	 */
	public static int bytesBEToInt(byte[] bytes, boolean appendZeroesIfNeeded) {
		ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
		buffer.order(java.nio.ByteOrder.BIG_ENDIAN);
		
		if (appendZeroesIfNeeded && bytes.length < Integer.BYTES) {			
			int zeroesToFill = Integer.BYTES - bytes.length;
			while (zeroesToFill > 0) {
				buffer.put((byte)0);
				zeroesToFill--;
			}			
		}
		
		buffer.put(bytes);
		buffer.flip();
		return buffer.getInt();
	}
	
	/**
	 * The zeros are placed before the data, right-aligning it: "AB" as bytes with len 4 gives {0,
	 * 0, 0x41, 0x42}. Data longer than len throws BufferOverflowException.
	 */
	public static byte[] appendZeroesToTotalLength(byte[] bytes, int len) {
		ByteBuffer buffer = ByteBuffer.allocate(len);
		buffer.order(java.nio.ByteOrder.BIG_ENDIAN);
		
		if (bytes.length < len) {			
			int zeroesToFill = len - bytes.length;
			while (zeroesToFill > 0) {
				buffer.put((byte)0);
				zeroesToFill--;
			}			
		}
		
		buffer.put(bytes);
		return buffer.array();
	}
	
	/**
	 * Arrays.copyOfRange fills positions past the end of original with zeros, so to may exceed the
	 * length. A from beyond the length throws.
	 */
	public static byte[] copyOfRange(byte[] original, int from, int to) {
		return Arrays.copyOfRange(original, from, to);
	}
	
	/**
	 * Reads three 4-byte groups at offsets 0, 4 and 8, so at least 12 bytes are needed. Each group
	 * holds four decimal digits, most significant first: 0 0 1 2 reads as 12.
	 */
	public static String parseApiVersion(byte[] bytes) {
		int major = 0;
		int minor = 0;
		int patch = 0;
		int idx = 0;
		for (int i = 0; i < 4; i++) {
			major += bytes[i + idx] * Math.pow(10, 3 - i);
		}
		idx += 4;
		for (int i = 0; i < 4; i++) {
			minor += bytes[i + idx] * Math.pow(10, 3 - i);
		}
		idx += 4;
		for (int i = 0; i < 4; i++) {
			patch += bytes[i + idx] * Math.pow(10, 3 - i);
		}
		// Example: {0,0,0,1, 0,0,0,2, 0,0,1,0} gives "1.2.10".
		return String.format("%d.%d.%d", major, minor, patch);
	}
	
	public static boolean isAuditRequired(byte[] amountBytes) throws Exception {
		// The first 7 bytes hold the current amount and bytes 7 to 13 the maximum. Each is
		// left-padded to 8 bytes, so both read as non-negative. Current 750 and maximum 1000 give
		// 0.75, which already counts as required.
		long currentAmount = ApduUtil.bytesBEToLong(ApduUtil.copyOfRange(amountBytes, 0, 7), true);
		long maxAmount = ApduUtil.bytesBEToLong(ApduUtil.copyOfRange(amountBytes, 7, 14), true);
		// This is double division. A maximum of 0 gives Infinity (true) when the current amount is
		// positive, and NaN (false) when both are 0.
		double ratio = (((double)currentAmount) / maxAmount);
		return ratio >= 0.75;
	}
	
	public static byte[] toUnixTimestamp(ZonedDateTime dateTime) {
		// Epoch seconds are multiplied by 1000, so any sub-second part is dropped before encoding
		// as 8 big-endian bytes.
		long millisSinceEpoch = dateTime.toInstant().getEpochSecond() * 1000;
		return ApduUtil.convertToBEByteArray(millisSinceEpoch);
	}
	
	public static byte[] toUnixTimestamp(LocalDateTime dateTime) {
		// The local time is read as UTC, and its milliseconds are kept, unlike in the zoned
		// overload.
		long millisSinceEpoch = dateTime.toInstant(ZoneOffset.UTC).toEpochMilli();
		return ApduUtil.convertToBEByteArray(millisSinceEpoch);
	}
	
	public static String zero_pad_bin_char(String bin_char) {
		// pad out to 8 characters with zeros
		int len = bin_char.length();
		if (len == 8) {
			return bin_char;
		}
		
		String zero_pad = "0";
		// For len below 8 this prepends 8 - len zeros in total: "101" becomes "00000101", and an
		// empty string becomes eight zeros.
		for (int i = 1; i < 8 - len; i++) {
			zero_pad = zero_pad + "0";
		}
		return zero_pad + bin_char;
	}  
    
    public static String plaintext_to_binary(String pt) {
    	// Each character becomes two hex digits and then eight bits: "A" gives "41" and then
    	// "01000001".
    	return hex_to_binary(plaintext_to_hex(pt));
    }
    
    public static String binary_to_plaintext(String bin) {
    	// Reverses plaintext_to_binary for characters up to 0xFF. Bits past the last full group of
    	// 8 are lost.
    	return hex_to_plaintext(binary_to_hex(bin));
    }
    
    public static String plaintext_to_hex(String pt) {
    	String hex = "";
        for (int i = 0; i < pt.length(); i++) {
            // Two digits at least: characters above 0xFF give three or four. Only characters up to
            // 0xFF round-trip through hex_to_plaintext. "AB" gives "4142".
            String hex_char = String.format("%02x", (int) pt.charAt(i));
            if (i == 0) {
            	hex = hex_char;
            } else {
            	hex = hex + hex_char;
            }
        }  
        return hex;
    }   
    
    public static String binary_to_hex(String binary) {
    	String hex = "";
    	// Trailing bits beyond a multiple of 8 are ignored. Each byte yields two hex digits.
    	int len = binary.length() / 8;    	
    	for (int i = 0; i < len; i++) {
    		String bin_char = binary.substring(8*i, (8*i) + 8);
    		int conv_int = Integer.parseInt(bin_char, 2);
    		String hex_char = String.format("%02x", conv_int);
    		if (i == 0) {
    			hex = hex_char;
    		} else {
    			hex = hex + hex_char;
    		}
    	}    	
    	return hex;
    }
    
    public static String hex_to_binary(String hex) {
    	String binary = "";
    	// An odd trailing hex digit is ignored. Each pair becomes exactly eight bits, so "0a"
    	// gives "00001010".
    	int len = hex.length() / 2;    	
    	for (int i = 0; i < len; i++) {
    		String hex_char = hex.substring(2*i, (2*i) + 2);
    		int conv_int = Integer.parseInt(hex_char, 16);
    		String bin_char = Integer.toBinaryString(conv_int);
    		bin_char = zero_pad_bin_char(bin_char);  
    		if (i == 0) {
    			binary = bin_char;
    		} else {
    			binary = binary + bin_char;
    		}
    	}    	
    	return binary;
    }
    
    public static String hex_to_plaintext(String hex) {
    	StringBuilder plaintext = new StringBuilder();
    	// Each pair of hex digits becomes one char with a code from 0 to 255, so "4142" gives
    	// "AB". An odd trailing digit is ignored.
    	int len = hex.length() / 2;    	
    	for (int i = 0; i < len; i++) {
    		String hex_char = hex.substring(2*i, (2*i) + 2);
    		char pt_char = (char)Integer.parseInt(hex_char, 16);
    		plaintext.append(pt_char);
    	}    	
    	return plaintext.toString();
    }
    
    public static byte[] convertAmountTo7ByteApduPacket(BigDecimal amount) {
    	// longValue drops whatever fraction remains after scaling, truncating toward zero.
    	long amountLong = amount.multiply(TaxUtil.DECIMAL_10K).longValue();	// implicit 4 decimal digits
		byte[] amount8Bytes = convertToBEByteArray(amountLong);
		// Dropping the first byte keeps the low 7 bytes, so only scaled values from 0 to 2^56 - 1
		// survive unchanged.
		byte[] amount7Bytes = copyOfRange(amount8Bytes, 1, amount8Bytes.length);
		return amount7Bytes;
    }

	public static byte[] convertAmountToLE8ByteApduPacket(BigDecimal amount) {
		long amountLong = amount.multiply(TaxUtil.DECIMAL_10K).longValue();	// implicit 4 decimal digits
		// Keeps all eight bytes, least significant first, unlike the 7-byte big-endian form.
		return convertToLEByteArray(amountLong);
	}

	public static byte[] convertInvoiceRequestToApduBytes(InvoiceRequest invoiceRequest, CalculatedInvoice calculatedInvoice, String tin, ZonedDateTime sdcDatetime) {
		// Layout: an 8-byte timestamp, a 20-byte TIN and a 20-byte buyer id, then invoice type,
		// transaction type, a 7-byte amount and the category count, then for each category its
		// order id and a 7-byte tax amount. The size of 58 plus 8 per category fits only when each
		// digit-encoded field yields one byte (values 0 to 9) and the list holds exactly
		// getNumberOfTaxCategories entries. Otherwise put throws BufferOverflowException or
		// trailing bytes stay zero.
		ByteBuffer outBuffer = ByteBuffer.allocate(50 + 8 + calculatedInvoice.getNumberOfTaxCategories() * 8);
		outBuffer.order(java.nio.ByteOrder.BIG_ENDIAN);

		final byte[] sdcDatetimeByteArray = toUnixTimestamp(sdcDatetime);
		outBuffer.put(sdcDatetimeByteArray);

		// The TIN must be at most 20 ASCII bytes; shorter values get leading zeros.
		final byte[] tinByteArray = appendZeroesToTotalLength(getHexEncodedByteArray(tin), 20);
		outBuffer.put(tinByteArray);

		final byte[] buyerIdByteArray;
		if (invoiceRequest.getBuyerId() != null && !invoiceRequest.getBuyerId().isEmpty()) {
			buyerIdByteArray = appendZeroesToTotalLength(getHexEncodedByteArray(invoiceRequest.getBuyerId()), 20);
		}
		else {
			// A missing or empty buyer id still fills its 20 bytes, all zero, so later fields keep
			// their offsets.
			buyerIdByteArray = appendZeroesToTotalLength(new byte[0], 20);
		}
		outBuffer.put(buyerIdByteArray);

		final byte[] invoiceTypeBytes = toBcdByteArray(invoiceRequest.getInvoiceType().getValue());	// int_8
		outBuffer.put(invoiceTypeBytes);

		final byte[] transactionTypeBytes = toBcdByteArray(invoiceRequest.getTransactionType().getValue());	// int_8
		outBuffer.put(transactionTypeBytes);

		final byte[] invoiceAmount7Bytes = convertAmountTo7ByteApduPacket(calculatedInvoice.getInvoiceAmount());
		outBuffer.put(invoiceAmount7Bytes);

		final byte[] numberOfTaxCategoriesBytes = toBcdByteArray(calculatedInvoice.getNumberOfTaxCategories());	// int_8
		outBuffer.put(numberOfTaxCategoriesBytes);

		for (CalculatedTaxCategoryAmount calculatedTaxCategoryAmount : calculatedInvoice.getTaxCategoryAmounts()) {
			outBuffer.put(toBcdByteArray(calculatedTaxCategoryAmount.getCategory().getOrderId())); // int_8
			outBuffer.put(convertAmountTo7ByteApduPacket(calculatedTaxCategoryAmount.getTaxAmount()));
		}

		return outBuffer.array();
	}
}
