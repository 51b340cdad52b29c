/*
 * Mutable bean describing device status for JSON output. It holds the PIN and audit flags, the SDC
 * time, the last invoice number, version and identity strings, string lists, and tax rate groups.
 * Every field is null, or false for the two flags, until a setter fills it, and nothing here
 * checks that the fields agree with one another. The tax rate fields reuse TaxRateGroup, which
 * formats its own validFrom time the same way sdcDateTime is formatted here.
 */
package com.garlator.sdccore.api.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.ser.ZonedDateTimeSerializer;

import java.time.ZonedDateTime;
import java.util.List;

public class SdcStatus {
    /**
     * The getter and setter are named isIsPinRequired and setIsPinRequired, so bean-based JSON
     * mapping names this property isPinRequired rather than pinRequired. auditRequired, by
     * contrast, maps to auditRequired.
     */
    private boolean isPinRequired;
    private boolean auditRequired;
    /**
     * Written as a string with second precision and a numeric zone offset such as +0100. The
     * jsr310 serializer applies the pattern in the JsonFormat annotation.
     */
    @JsonSerialize(using = ZonedDateTimeSerializer.class)
    @JsonFormat(shape= JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ssZ")
    private ZonedDateTime sdcDateTime;
    /**
     * Kept as a string, so no numeric format is enforced.
     */
    private String lastInvoiceNumber;
    private String protocolVersion;
    private String secureElementVersion;
    private String hardwareVersion;
    private String softwareVersion;
    private String deviceSerialNumber;
    private String make;
    private String model;
    /**
     * The list fields are stored by reference, so each getter returns the same list object its
     * setter received, and later changes to that list show in the output.
     */
    private List<String> mssc;
    private List<String> gsc;
    private List<String> supportedLanguages;
    private String uid;
    private String taxCoreApi;
    // group of tax categories
    private TaxRateGroup currentTaxRates;
    /**
     * Holds every known group, while currentTaxRates holds a single group. The two are filled
     * separately, and nothing here ties the current group to an entry of this list.
     */
    private List<TaxRateGroup> allTaxRates;

    public boolean isIsPinRequired() {
        return isPinRequired;
    }

    public void setIsPinRequired(boolean pinRequired) {
        isPinRequired = pinRequired;
    }

    public boolean isAuditRequired() {
        return auditRequired;
    }

    public void setAuditRequired(boolean auditRequired) {
        this.auditRequired = auditRequired;
    }

    public ZonedDateTime getSdcDateTime() {
        return sdcDateTime;
    }

    public void setSdcDateTime(ZonedDateTime sdcDateTime) {
        this.sdcDateTime = sdcDateTime;
    }

    public String getLastInvoiceNumber() {
        return lastInvoiceNumber;
    }

    public void setLastInvoiceNumber(String lastInvoiceNumber) {
        this.lastInvoiceNumber = lastInvoiceNumber;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public String getSecureElementVersion() {
        return secureElementVersion;
    }

    public void setSecureElementVersion(String secureElementVersion) {
        this.secureElementVersion = secureElementVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public List<String> getMssc() {
        return mssc;
    }

    public void setMssc(List<String> mssc) {
        this.mssc = mssc;
    }

    public List<String> getGsc() {
        return gsc;
    }

    public void setGsc(List<String> gsc) {
        this.gsc = gsc;
    }

    public List<String> getSupportedLanguages() {
        return supportedLanguages;
    }

    public void setSupportedLanguages(List<String> supportedLanguages) {
        this.supportedLanguages = supportedLanguages;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTaxCoreApi() {
        return taxCoreApi;
    }

    public void setTaxCoreApi(String taxCoreApi) {
        this.taxCoreApi = taxCoreApi;
    }

    public TaxRateGroup getCurrentTaxRates() {
        return currentTaxRates;
    }

    public void setCurrentTaxRates(TaxRateGroup currentTaxRates) {
        this.currentTaxRates = currentTaxRates;
    }

    public List<TaxRateGroup> getAllTaxRates() {
        return allTaxRates;
    }

    public void setAllTaxRates(List<TaxRateGroup> allTaxRates) {
        this.allTaxRates = allTaxRates;
    }
}
