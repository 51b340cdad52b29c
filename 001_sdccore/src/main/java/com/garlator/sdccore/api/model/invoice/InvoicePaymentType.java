/*
 * Lists payment types, each tied to a fixed integer code. A lookup table built once when the enum
 * loads resolves codes back to constants.
 */
package com.garlator.sdccore.api.model.invoice;

import java.util.HashMap;
import java.util.Map;

public enum InvoicePaymentType {
    Other(0),
    Cash(1),
    Card(2),
    Check(3),
    WireTransfer(4),
    Voucher(5),
    MobileMoney(6);

    private final int value;

    InvoicePaymentType(int value) {
        this.value = value;
    }

    private static final Map<Integer, InvoicePaymentType> byValue = new HashMap<Integer, InvoicePaymentType>();
    static {
        for (InvoicePaymentType p: values()) {
            // If two constants shared a code, put would return the earlier one and the throw would
            // make enum initialisation fail, so codes stay unique.
            if (byValue.put(p.getValue(), p) != null) {
                throw new IllegalArgumentException("duplicated value: " + p.value);
            }
        }
    }
    public int getValue() {
        return value;
    }
    public static InvoicePaymentType getByValue(int value) {
        return byValue.get(value);
    }

    public static boolean isValueSupported(int value) {
        return byValue.get(value) != null;
    }

}
