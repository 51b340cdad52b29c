/*
 * Names the TaxCore command kinds by integer code. There is no constant for 0x03 or 0x06, and
 * unlike the other enums there is no reverse lookup.
 */
package com.garlator.sdccore.api.model;

public enum TaxCoreCommandType {
    AllTaxRates(0x00),
    UpdateNTPServiceUrl(0x01),
    UpdateVerificationURL(0x02),
    TaxCorePublicKey(0x04),
    EndProofOfAudit(0x05),
    TaxCoreConfiguration(0x07),
    SecureElementCommand(0x08);

    private final int value;

    TaxCoreCommandType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
