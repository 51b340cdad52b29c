package com.garlator.sdccore.api.model;

/**
 * Written by Gson as {"key", "iv", "payload"}: the AES key and the IV, each RSA-encrypted with the
 * TaxCore public key, and the AES-encrypted invoice JSON, all Base64.
 */
public class AuditPackage {
    private String key;
    private String iv;
    private String payload;

    public AuditPackage(String key, String iv, String payload) {
        this.key = key;
        this.iv = iv;
        this.payload = payload;
    }
}
