/*
 * Sends text to an ESC/POS printer through an EscPos stream, selecting a printer character table
 * and encoding the text in the matching Java charset so the bytes agree with the table. Each print
 * call writes optional style bytes, then the table selection, then the encoded text. The line
 * variants append a line feed after that. The CodePage enum pairs the printer's table number with
 * a charset name, and the Latin and Cyrillic helpers each fix one of its two constants.
 */
package com.garlator.sdccore.printimage;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.Style;

import java.io.IOException;

public class BixolonPrintUtil {

    public static void printBlankLine(EscPos escPos) throws IOException {
        printBlankLines(escPos, 1);
    }

    public static void printBlankLines(EscPos escPos, int lineCount) throws IOException {
        escPos.feed(lineCount);
    }

    public static void print(EscPos escPos, String value, CodePage codePage) throws IOException {
        printWithStyle(escPos, value, codePage, null);
    }

    public static void printWithStyle(EscPos escPos, String value, CodePage codePage, Style style) throws IOException {
        // A null style skips the style bytes and sends no reset, so this call adds only the table
        // selection and the text.
        if( style != null ) {
            byte[] configBytes = style.getConfigBytes();
            escPos.write(configBytes, 0, configBytes.length);
        }
        // The table number is sent before every text write, so mixing Latin and Cyrillic calls on
        // one stream switches tables each time.
        escPos.setPrinterCharacterTable(codePage.value);
        // The byte count is the string's char count. Both charsets here are single-byte, so each
        // mapped char yields exactly one byte.
        escPos.write(CodePageConverterUtil.convertToBytes(value, codePage.charsetName), 0, value.length());
    }

    public static void printLatin(EscPos escPos, String value) throws IOException {
        print(escPos, value, CodePage.CP852_Latin2);
    }

    public static void printCyrillic(EscPos escPos, String value) throws IOException {
        print(escPos, value, CodePage.WCP1251_Cyrillic);
    }

    public static void printLine(EscPos escPos, String value, CodePage codePage) throws IOException {
        print(escPos, value, codePage);
        escPos.writeLF("");
    }

    public static void printLineWithStyle(EscPos escPos, String value, CodePage codePage, Style style) throws IOException {
        printWithStyle(escPos, value, codePage, style);
        escPos.writeLF("");
    }

    public static void printLineLatinWithStyle(EscPos escPos, String value, Style style) throws IOException {
        printWithStyle(escPos, value, CodePage.CP852_Latin2, style);
        escPos.writeLF("");
    }

    public static void printLineLatin(EscPos escPos, String value) throws IOException {
        printLine(escPos, value, CodePage.CP852_Latin2);
    }

    public static void printLineCyrillic(EscPos escPos, String value) throws IOException {
        printLine(escPos, value, CodePage.WCP1251_Cyrillic);
    }

    /**
     * value is the number passed to setPrinterCharacterTable, and charsetName is the Java charset
     * used to encode text for that table. The one-argument constructor defaults the charset to
     * cp852.
     */
    public static enum CodePage {
        CP852_Latin2(18, "cp852"),
        WCP1251_Cyrillic(28, "cp1251");

        public int value;
        public String charsetName;

        CodePage(int value) {
            this.value = value;
            this.charsetName = "cp852";
        }

        CodePage(int value, String charsetName) {
            this.value = value;
            this.charsetName = charsetName;
        }

    }

}
