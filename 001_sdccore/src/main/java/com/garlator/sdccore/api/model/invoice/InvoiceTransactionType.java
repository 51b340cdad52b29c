/*
 * Lists the sale and refund transaction kinds with their integer codes. A table filled when the
 * enum loads maps a code back to its constant.
 */
package com.garlator.sdccore.api.model.invoice;

import java.util.HashMap;
import java.util.Map;

public enum InvoiceTransactionType {
    Sale(0),
    Refund(1);

    private final int value;

    InvoiceTransactionType(int value) {
        this.value = value;
    }

    private static final Map<Integer, InvoiceTransactionType> byValue = new HashMap<Integer, InvoiceTransactionType>();
    static {
        for (InvoiceTransactionType p: values()) {
            if (byValue.put(p.getValue(), p) != null) {
                throw new IllegalArgumentException("duplicated value: " + p.value);
            }
        }
    }
    public int getValue() {
        return value;
    }
    /**
     * Returns null for any code other than 0 or 1. isValueSupported applies the same null test to
     * report support.
     */
    public static InvoiceTransactionType getByValue(int value) {
        return byValue.get(value);
    }

    public static boolean isValueSupported(int value) {
        return byValue.get(value) != null;
    }

}
