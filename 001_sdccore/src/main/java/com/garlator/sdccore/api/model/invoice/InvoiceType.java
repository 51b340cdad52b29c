/*
 * Lists invoice kinds with integer codes 0 to 4. A code resolves to its constant through a map
 * built once in the static block.
 */
package com.garlator.sdccore.api.model.invoice;

import java.util.HashMap;
import java.util.Map;

public enum InvoiceType {
    Normal(0),
    Proforma(1),
    Copy(2),
    Training(3),
    Advance(4);

    private final int value;

    InvoiceType(int value) {
        this.value = value;
    }

    private static final Map<Integer, InvoiceType> byValue = new HashMap<Integer, InvoiceType>();
    static {
        for (InvoiceType p: values()) {
            // A duplicate code would make loading the enum fail. getByValue returns null for any
            // code outside 0 to 4.
            if (byValue.put(p.getValue(), p) != null) {
                throw new IllegalArgumentException("duplicated value: " + p.value);
            }
        }
    }
    public int getValue() {
        return value;
    }
    public static InvoiceType getByValue(int value) {
        return byValue.get(value);
    }

    public static boolean isValueSupported(int value) {
        return byValue.get(value) != null;
    }

}
