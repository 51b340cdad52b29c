/*
 * Holds everything a receipt printout needs in one plain bean: seller details, the number, counter
 * and time of the signed invoice, totals, the tax summary, payments and item lines. Each setter
 * stores its value unchanged and each getter returns it, so lists are shared with the caller and
 * nothing is defaulted. Totals are BigDecimal while the InvoiceReusultItem lines use double, so
 * the printed item values may not add up to totalAmount to the last digit.
 */
package com.garlator.sdccore.api.model.printer;

import com.garlator.sdccore.api.model.invoice.InvoicePayment;
import com.garlator.sdccore.api.model.invoice.InvoiceResultTaxItem;

import java.math.BigDecimal;
import java.util.List;

/**
 * The signed invoice as the POS sends it back for printing. sdcDateTime is ISO-8601 text;
 * resultItemsAdvance, paidFinishdBill, taxFinishTotal and refLastAvansNumber are only for advance
 * invoices and may be null.
 */
public class InvoiceResultPrinter {
    /**
     * Stored as given; nothing checks that the URL is well formed.
     */
    private String verificationUrl;
    private String tin;
    private String businessName;
    private String locationName;
    private String address;
    private String district;
    /**
     * Kept as text; nothing here parses it, so a malformed value is not caught when this object is
     * built.
     */
    private String sdcDateTime;
    private String invoiceNumber;
    /**
     * The invoice number and the counter are separate strings, and neither is derived from the
     * other here.
     */
    private String invoiceCounter;
    /**
     * BigDecimal keeps the scale it was given, unlike the double values of the item lines.
     */
    private BigDecimal totalAmount;
    private List<InvoiceResultTaxItem> taxItems;
    /**
     * Payments, tax items and item lines are lists held by reference and may be null or empty.
     */
    private List<InvoicePayment> invoicePayments;
    private List<InvoiceReusultItem> resultItems;
    /**
     * Same item type as resultItems; the two lists are independent and may differ in length.
     */
    private List<InvoiceReusultItem> resultItemsAdvance;
    /**
     * Boxed BigDecimal, so null marks the value as absent rather than zero.
     */
    private BigDecimal paidFinishdBill;
    private BigDecimal taxFinishTotal;
    /**
     * Stored as text, not as a number, so any leading zeros or separators are kept as given.
     */
    private String refLastAvansNumber;

    public String getVerificationUrl() {
        return verificationUrl;
    }

    public void setVerificationUrl(String verificationUrl) {
        this.verificationUrl = verificationUrl;
    }

    public String getTin() {
        return tin;
    }

    public void setTin(String tin) {
        this.tin = tin;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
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

    public String getSdcDateTime() {
        return sdcDateTime;
    }

    public void setSdcDateTime(String sdcDateTime) {
        this.sdcDateTime = sdcDateTime;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getInvoiceCounter() {
        return invoiceCounter;
    }

    public void setInvoiceCounter(String invoiceCounter) {
        this.invoiceCounter = invoiceCounter;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public List<InvoiceResultTaxItem> getTaxItems() {
        return taxItems;
    }

    public void setTaxItems(List<InvoiceResultTaxItem> taxItems) {
        this.taxItems = taxItems;
    }

    public List<InvoicePayment> getInvoicePayments() {
        return invoicePayments;
    }

    public void setInvoicePayments(List<InvoicePayment> invoicePayments) {
        this.invoicePayments = invoicePayments;
    }

    public List<InvoiceReusultItem> getResultItems() {
        return resultItems;
    }

    public void setResultItems(List<InvoiceReusultItem> resultItems) {
        this.resultItems = resultItems;
    }

    public List<InvoiceReusultItem> getResultItemsAdvance() {
        return resultItemsAdvance;
    }

    public void setResultItemsAdvance(List<InvoiceReusultItem> resultItemsAdvance) {
        this.resultItemsAdvance = resultItemsAdvance;
    }

    public BigDecimal getPaidFinishdBill() {
        return paidFinishdBill;
    }

    public void setPaidFinishdBill(BigDecimal paidFinishdBill) {
        this.paidFinishdBill = paidFinishdBill;
    }

    public BigDecimal getTaxFinishTotal() {
        return taxFinishTotal;
    }

    public void setTaxFinishTotal(BigDecimal taxFinishTotal) {
        this.taxFinishTotal = taxFinishTotal;
    }

    public String getRefLastAvansNumber() {
        return refLastAvansNumber;
    }

    public void setRefLastAvansNumber(String refLastAvansNumber) {
        this.refLastAvansNumber = refLastAvansNumber;
    }
}
