/*
 * Defines the status codes that the API returns, each a four-character code string with a type of
 * info, warning or error, and resolves a code string back to its constant. The static block fills
 * a map from code to constant once, when the class loads. A duplicate code throws
 * IllegalArgumentException there, so class initialization fails.
 */
package com.garlator.sdccore.api.model;

import java.util.HashMap;
import java.util.Map;

public enum ApiErrCode {
    // success 00
    OK("0000", "info"),

    /**
     * The leading digit follows the type strings: 0 for info, 1 for warnings, and 2 or 3 for
     * errors.
     */
    PinOk("0100", "info"),

    InternetAvailable("0210", "info"),
    InternetNotAvailable("0220", "info"),

    // warnings
    Storage90PercentFull("1100", "warning"),
    SmartCardNotPresent("1300", "warning"),
    AuditRequired("1400", "warning"),
    PinCodeRequired("1500", "warning"),
    UndefinedWarning("1999", "warning"),

    // errors
    PinNotOk("2100", "error"),
    CardLocked("2110", "error"),
    SecureElementLocked("2210", "error"),

    CardCommFailed("2220", "error"),
    CardProtocolMismatch("2230", "error"),
    InvalidTaxLabels("2310", "error"),
    DeviceNotConfigured("2400", "error"),

    // field value errors 28
    FieldValueMissing("2800", "error"),
    FieldValueTooLong("2801", "error"),
    FieldValueTooShort("2802", "error"),
    InvalidFieldValueLength("2803", "error"),
    FieldValueOutOfRange("2804", "error"),
    InvalidFieldValue("2805", "error"),
    InvalidDataFormat("2806", "error"),
    ListTooLong("2807", "error"),
    ListTooShort("2808", "error"),

    UndefinedError("2999", "error"),

    // sdc 32
    SdcSerialNumberNotDefined("3200", "error"),
    SdcDateTimeNotValid("3201", "error"),
    SdcLicenseNotValid("3202", "error")
    ;

    private final String code;
    private final String type;
    /**
     * Only the static initializer fills this map, and getByValue returns null for an unknown code.
     */
    private final static Map<String, ApiErrCode> byValue;

    ApiErrCode(String code, String type) {
        this.code = code;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public static ApiErrCode getByValue(String code) {
        return byValue.get(code);
    }

    static {
        byValue = new HashMap<>();
        for (ApiErrCode p : ApiErrCode.values()) {
            if (byValue.put(p.getCode(), p) != null) {
                throw new IllegalArgumentException("duplicated value: " + p.code);
            }
        }
    }
}
