/*
 * Mutable holder for eleven values: a timestamp in two forms, two identifiers, two type codes, an
 * amount, two counters, and the internalData and digitalSignature strings. The class declares no
 * constructor and has no logic, so every field stays null until its setter runs.
 */
package com.garlator.sdccore.model.invoice;

import java.math.BigDecimal;
import java.time.ZonedDateTime;

public class SignInvoiceResponse {

    /**
     * The ZonedDateTime and its formatted string are set separately, and updating one does not
     * change the other.
     */
    private ZonedDateTime sdcDateTime;
    private String sdcDateTimeFormatted;
    /**
     * Both identifiers are kept as plain strings with no format check.
     */
    private String tin;
    private String buyerId;
    /**
     * Both types are boxed integer codes, and this class defines no meaning for them.
     */
    private Integer invoiceType;
    private Integer transactionType;
    /**
     * Stored as given, with no rounding or scale applied.
     */
    private BigDecimal invoiceAmount;
    /**
     * The class never increments these counters; they hold whatever values the setters receive.
     */
    private Integer transactionCounter;
    private Integer totalCounter;
    /**
     * Stored as plain strings with no length or encoding check.
     */
    private String internalData;
    private String digitalSignature;

    public ZonedDateTime getSdcDateTime() {
        return sdcDateTime;
    }

    public void setSdcDateTime(ZonedDateTime sdcDateTime) {
        this.sdcDateTime = sdcDateTime;
    }

    public String getSdcDateTimeFormatted() {
        return sdcDateTimeFormatted;
    }

    public void setSdcDateTimeFormatted(String sdcDateTimeFormatted) {
        this.sdcDateTimeFormatted = sdcDateTimeFormatted;
    }

    public String getTin() {
        return tin;
    }

    public void setTin(String tin) {
        this.tin = tin;
    }

    public String getBuyerId() {
        return buyerId;
    }

    public void setBuyerId(String buyerId) {
        this.buyerId = buyerId;
    }

    public Integer getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Integer invoiceType) {
        this.invoiceType = invoiceType;
    }

    public Integer getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(Integer transactionType) {
        this.transactionType = transactionType;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public Integer getTransactionCounter() {
        return transactionCounter;
    }

    public void setTransactionCounter(Integer transactionCounter) {
        this.transactionCounter = transactionCounter;
    }

    public Integer getTotalCounter() {
        return totalCounter;
    }

    public void setTotalCounter(Integer totalCounter) {
        this.totalCounter = totalCounter;
    }

    public String getInternalData() {
        return internalData;
    }

    public void setInternalData(String internalData) {
        this.internalData = internalData;
    }

    public String getDigitalSignature() {
        return digitalSignature;
    }

    public void setDigitalSignature(String digitalSignature) {
        this.digitalSignature = digitalSignature;
    }
}
