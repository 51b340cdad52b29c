/*
 * Carries the outcome of signing one invoice as a plain bean: every getter returns its field and
 * every setter stores it unchanged, with no checks, defaults or derived values. All fields are
 * reference types, so each one, counters and totals included, is null until it is set. Lists are
 * held by reference, so the list given to setTaxItems is the same instance that getTaxItems later
 * returns. Values therefore arrive here already computed and formatted.
 */
package com.garlator.sdccore.api.model.invoice;

import java.math.BigDecimal;
import java.util.List;

/**
 * Result of a signed invoice, returned to the POS and kept in audit packages and the latest-invoice
 * file. sdcDateTime is the card's time as ISO offset date-time text.
 */
public class InvoiceResult {
    /**
     * Who asked for the invoice and who signed it are two separate strings; nothing here requires
     * them to match.
     */
    private String requestedBy;
    private String signedBy;
    /**
     * Held as text rather than a time type, so its offset and precision survive unchanged when the
     * object is written out and read back.
     */
    private String sdcDateTime;
    /**
     * The counter and its extension are separate strings; this class never joins or parses them.
     */
    private String invoiceCounter;
    private String invoiceCounterExtension;
    private String invoiceNumber;
    /**
     * One entry per tax label, in whatever order the setter was given.
     */
    private List<InvoiceResultTaxItem> taxItems;
    private String verificationUrl;
    /**
     * The verification URL and the QR code are separate strings; setting one does not fill the
     * other.
     */
    private String verificationQRCode;
    private String journal;
    /**
     * All messages share one string; this class imposes no list or separator.
     */
    private String messages;
    /**
     * The signature and the encrypted data are stored as opaque text; nothing here decodes them.
     */
    private String signature;
    private String encryptedInternalData;
    /**
     * Boxed, so an unset counter stays null instead of reading as 0.
     */
    private Integer totalCounter;
    private Integer transactionTypeCounter;
    /**
     * BigDecimal keeps the scale it was given: 100.00 and 100 compare equal with compareTo but not
     * with equals.
     */
    private BigDecimal totalAmount;
    private BigDecimal totalTaxAmount;
    private Integer taxGroupRevision;
    private String businessName;
    private String tin;
    private String locationName;
    private String address;
    private String district;
    private String mrc;

    public String getRequestedBy() {
        return requestedBy;
    }

    public void setRequestedBy(String requestedBy) {
        this.requestedBy = requestedBy;
    }

    public String getSignedBy() {
        return signedBy;
    }

    public void setSignedBy(String signedBy) {
        this.signedBy = signedBy;
    }

    public String getSdcDateTime() {
        return sdcDateTime;
    }

    public void setSdcDateTime(String sdcDateTime) {
        this.sdcDateTime = sdcDateTime;
    }

    public String getInvoiceCounter() {
        return invoiceCounter;
    }

    public void setInvoiceCounter(String invoiceCounter) {
        this.invoiceCounter = invoiceCounter;
    }

    public String getInvoiceCounterExtension() {
        return invoiceCounterExtension;
    }

    public void setInvoiceCounterExtension(String invoiceCounterExtension) {
        this.invoiceCounterExtension = invoiceCounterExtension;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public List<InvoiceResultTaxItem> getTaxItems() {
        return taxItems;
    }

    public void setTaxItems(List<InvoiceResultTaxItem> taxItems) {
        this.taxItems = taxItems;
    }

    public String getVerificationUrl() {
        return verificationUrl;
    }

    public void setVerificationUrl(String verificationUrl) {
        this.verificationUrl = verificationUrl;
    }

    public String getVerificationQRCode() {
        return verificationQRCode;
    }

    public void setVerificationQRCode(String verificationQRCode) {
        this.verificationQRCode = verificationQRCode;
    }

    public String getJournal() {
        return journal;
    }

    public void setJournal(String journal) {
        this.journal = journal;
    }

    public String getMessages() {
        return messages;
    }

    public void setMessages(String messages) {
        this.messages = messages;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getEncryptedInternalData() {
        return encryptedInternalData;
    }

    public void setEncryptedInternalData(String encryptedInternalData) {
        this.encryptedInternalData = encryptedInternalData;
    }

    public Integer getTotalCounter() {
        return totalCounter;
    }

    public void setTotalCounter(Integer totalCounter) {
        this.totalCounter = totalCounter;
    }

    public Integer getTransactionTypeCounter() {
        return transactionTypeCounter;
    }

    public void setTransactionTypeCounter(Integer transactionTypeCounter) {
        this.transactionTypeCounter = transactionTypeCounter;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public Integer getTaxGroupRevision() {
        return taxGroupRevision;
    }

    public void setTaxGroupRevision(Integer taxGroupRevision) {
        this.taxGroupRevision = taxGroupRevision;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getTin() {
        return tin;
    }

    public void setTin(String tin) {
        this.tin = tin;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getMrc() {
        return mrc;
    }

    public void setMrc(String mrc) {
        this.mrc = mrc;
    }
}
