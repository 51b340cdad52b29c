/*
 * Maps the codes 0, 1 and 2 to TaxOnNet, TaxOnTotal and AmountPerQuantity. A reverse lookup map is
 * built once, when the class loads.
 */
package com.garlator.sdccore.api.model;

import java.util.HashMap;
import java.util.Map;

public enum TaxRateCategoryType {
    TaxOnNet(0),
    TaxOnTotal(1),
    AmountPerQuantity(2);

    private final int value;
    private final static Map<Integer, TaxRateCategoryType> byValue;

    TaxRateCategoryType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for any code outside 0 to 2. isValueSupported does the same lookup and reduces
     * it to a boolean.
     */
    public static TaxRateCategoryType getByValue(int value) {
        return byValue.get(value);
    }

    public static boolean isValueSupported(int value) {
        return byValue.get(value) != null;
    }

    static{
        // A duplicate code throws IllegalArgumentException while the class initializes.
        byValue = new HashMap<>();
        for(TaxRateCategoryType p : TaxRateCategoryType.values()){
            if( byValue.put(p.getValue(), p) != null ) {
                throw new IllegalArgumentException("duplicated value: " + p.value);
            }
        }
    }
}
