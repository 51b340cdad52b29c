/*
 * Encodes strings into the single-byte charsets named by BixolonPrintUtil.CodePage and returns one
 * byte per input char. The Latin and Cyrillic methods only fix the charset name.
 */
package com.garlator.sdccore.printimage;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class CodePageConverterUtil {

    public static byte[] convertToLatin(String value) throws CharacterCodingException {
        return convertToBytes(value, BixolonPrintUtil.CodePage.CP852_Latin2.charsetName);
    }

    public static byte[] convertToCyrillic(String value) throws CharacterCodingException {
        return convertToBytes(value, BixolonPrintUtil.CodePage.WCP1251_Cyrillic.charsetName);
    }

    public static byte[] convertToBytes(String value, String charsetName) throws CharacterCodingException {
        Charset charset = Charset.forName(charsetName);
        CharsetEncoder charsetEncoder = charset.newEncoder();
        CharsetEncoder encoderUtf8 = StandardCharsets.UTF_8.newEncoder();
        // The text is encoded to UTF-8 and decoded back before the target encoding. Encoders from
        // newEncoder report errors, so an unpaired surrogate here, or a char the target charset
        // can't map below, throws CharacterCodingException.
        ByteBuffer utf8Bytes = encoderUtf8.encode(CharBuffer.wrap(value.toCharArray()));
        String utf8Str = new String(utf8Bytes.array(), StandardCharsets.UTF_8);
        ByteBuffer encodedBytes = charsetEncoder.encode(CharBuffer.wrap(utf8Str.toCharArray()));
        // The encoder's backing array can be longer than the encoded data, so only the first
        // value.length() bytes are kept; for example, "Šta" in cp852 yields 3 bytes.
        return copyOfRange(encodedBytes.array(), 0, value.length());
    }

    public static byte[] copyOfRange(byte[] originalArray, int from, int to) {
        return Arrays.copyOfRange(originalArray, from, to);
    }

}
