/*
 * Maps card status words, held as upper-case hex strings, and three local outcomes to enum
 * constants. A static reverse map is built once from the codes, and the two lookups use it, one
 * taking the string form and one taking the integer form of a status word.
 */
package com.garlator.sdccore.protocols.taxcard;

import java.util.HashMap;
import java.util.Map;

public enum CardOpCode {
    OK("9000"),
    PinVerificationRequired("6301"),
    WrongPinCode("6302"),
    WrongPinSize("6303"),
    MaxNumberOfCategoriesExceeded("6304"),
    MaxTaxAmountExceeded("6305"),
    AuditNotStartedYet("6306"),
    InvoiceSigningDisabled("6307"),
    AllowedPinEntriesExceeded("6310"),
    OperationOverflow("63FF"),
    DataNot256BytesLong("6700"),
    AuditIdentificationNotValid("6A80"),
    CardAppletNotSelected("6882"),
    CardSwClaNotSelected("6E00"),
    Unknown("unknown"),
    CardNotPresent("card_not_present"),
    NoReply("no_reply");

    private String code;

    // Reverse-lookup map for getting an op code from a code
    private static final Map<String, CardOpCode> byId = new HashMap<String, CardOpCode>();
    static {
        // Class loading fails if two constants share a code, so any new constant needs a code that
        // is not already used.
        for (CardOpCode e : CardOpCode.values()) {
            if (byId.put(e.getCode(), e) != null) {
                throw new IllegalArgumentException("duplicate code: " + e.getCode());
            }
        }
    }

    CardOpCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns null for an unmapped string, whereas the int overload falls back to Unknown.
     */
    public static CardOpCode getByCode(String code) {
        return byId.get(code);
    }

    public static CardOpCode getByCode(int intCode){
        // For example, 0x6A80 becomes "6a80" and then "6A80", which maps to
        // AuditIdentificationNotValid. Integer.toHexString drops leading zeros, so a word below
        // 0x1000 produces fewer than four digits and resolves to Unknown.
        CardOpCode cardOpCode = byId.get(Integer.toHexString(intCode).toUpperCase());
        if (cardOpCode == null) {
            return Unknown;
        } else {
            return cardOpCode;
        }
    }
}
