/*
 * Gathers the parts of a tax card certificate into one bean: the parsed X509Certificate, its
 * subject and issuer, serial number, algorithm and version, validity bounds, public key, a tax API
 * server base URL and the taxpayer TIN. Setters store their values unchanged.
 * isCardCertificateExpired is the only method with logic, and validFrom and validTo must be set
 * before it is called.
 */
package com.garlator.sdccore.model;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.time.LocalDateTime;

/**
 * Data read from the tax card certificate by CertificateUtil. validFrom and validTo are in the
 * system default zone.
 */
public class TaxCardCertificate {
    private X509Certificate x509Certificate;
    private TaxCardCertificateSubject subject;
    private TaxCardCertificateIssuer issuer;
    private String serialNumber;
    private String algorithm;
    private String version;
    /**
     * isCardCertificateExpired compares both bounds with the local clock, so they must be in the
     * same zone that LocalDateTime.now() uses.
     */
    private LocalDateTime validFrom;
    private LocalDateTime validTo;
    private RSAPublicKey rsaPublicKey;
    private String taxApiServerBaseUrl;
    private String taxpayerTin;

    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }

    public void setX509Certificate(X509Certificate x509Certificate) {
        this.x509Certificate = x509Certificate;
    }

    public TaxCardCertificateSubject getSubject() {
        return subject;
    }

    public void setSubject(TaxCardCertificateSubject subject) {
        this.subject = subject;
    }

    public void setIssuer(TaxCardCertificateIssuer issuer) {
        this.issuer = issuer;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public LocalDateTime getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(LocalDateTime validFrom) {
        this.validFrom = validFrom;
    }

    public LocalDateTime getValidTo() {
        return validTo;
    }

    public void setValidTo(LocalDateTime validTo) {
        this.validTo = validTo;
    }

    public void setRsaPublicKey(RSAPublicKey rsaPublicKey) {
        this.rsaPublicKey = rsaPublicKey;
    }

    public String getTaxApiServerBaseUrl() {
        return taxApiServerBaseUrl;
    }

    public void setTaxApiServerBaseUrl(String taxApiServerBaseUrl) {
        this.taxApiServerBaseUrl = taxApiServerBaseUrl;
    }

    public String getTaxpayerTin() {
        return taxpayerTin;
    }

    public void setTaxpayerTin(String taxpayerTin) {
        this.taxpayerTin = taxpayerTin;
    }

    /**
     * True when the current time is before validFrom or after validTo.
     */
    public boolean isCardCertificateExpired() {
        LocalDateTime now = LocalDateTime.now();
        // The bounds are inclusive: a now equal to validTo is not after it, so the card still
        // counts as valid at that instant. Example: with validFrom 01:00 and validTo 02:00, a now
        // of 02:00 gives false and 02:00:01 gives true. A null bound makes isBefore or isAfter
        // throw NullPointerException.
        return now.isBefore(validFrom) || now.isAfter(validTo);
    }
}
