/*
 * Counts the decimal places of a BigDecimal from its scale, and parses strings into BigDecimal
 * without throwing.
 */
package com.garlator.sdccore.utils;

import java.math.BigDecimal;

public class NumberUtil {
    /**
     * Trailing zeros count, so 1.50 gives 2; a negative scale, as in 1E+3, gives 0.
     */
    public static int getNumberOfDecimalPlaces(BigDecimal bigDecimal) {
        int scale = bigDecimal.scale();
        return (scale > 0) ? scale : 0;
    }

    /**
     * An upper bound, not an exact match: 1.5 passes the 2-place check and 1.505 fails it.
     */
    public static boolean hasNumberOfDecimalPlaces(BigDecimal number, int expectedNumberOfDecimalPlaces) {
        int numberOfDecimalPlaces = getNumberOfDecimalPlaces(number);
        return (numberOfDecimalPlaces <= expectedNumberOfDecimalPlaces);
    }

    public static boolean has2DecimalPlaces(BigDecimal number) {
        return hasNumberOfDecimalPlaces(number, 2);
    }

    public static boolean has3DecimalPlaces(BigDecimal number) {
        return hasNumberOfDecimalPlaces(number, 3);
    }

    /**
     * Null or unparsable input such as '12,5' gives null instead of an exception.
     */
    public static BigDecimal toBigDecimal(String valueStr) {
        BigDecimal bd = null;
        try {
            bd = new BigDecimal(valueStr);
        } catch (Exception ignore) {
        }

        return bd;
    }

}
