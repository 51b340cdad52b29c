/*
 * Lists the audit status values 0 to 6 and maps an integer back to its constant through a map
 * built once, when the class loads.
 */
package com.garlator.sdccore.api.model;

import java.util.HashMap;
import java.util.Map;

public enum AuditDataStatusType {
    InvoiceNotVerifiedYet(0),
    SignatureIsValid(1),
    SignatureIsInvalid(2),
    InvoiceInternalDataEncryptedInWrongWay(3),
    InvoiceIsVerified(4),
    InvoiceTaxesNotExistOrObsolete(5),
    CertificateRevoked(6);

    private final int value;
    private final static Map<Integer, AuditDataStatusType> byValue;

    AuditDataStatusType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for an unsupported value such as 7. isValueSupported does the same lookup and
     * reduces it to a null check.
     */
    public static AuditDataStatusType getByValue(int value) {
        return byValue.get(value);
    }

    public static boolean isValueSupported(int value) {
        return byValue.get(value) != null;
    }

    static{
        // A duplicated value throws IllegalArgumentException during class initialization.
        byValue = new HashMap<>();
        for(AuditDataStatusType p : AuditDataStatusType.values()){
            if( byValue.put(p.getValue(), p) != null ) {
                throw new IllegalArgumentException("duplicated value: " + p.value);
            }
        }
    }
}
