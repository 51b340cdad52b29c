/*
 * Collects the fields of an invoice request as a plain bean that Jackson fills through its
 * setters. Each setter stores its value unchanged, so every field is null when it is absent from
 * the JSON. Two types are read through custom deserializers and everything else binds by name. The
 * options map is the only field that logic in this class reads: each of the two should... methods
 * asks isOptionSet about one flag, and neither needs any other field to be set first.
 */
package com.garlator.sdccore.api.model.invoice;

import com.garlator.sdccore.api.model.deserializers.InvoiceTransactionTypeDeserializer;
import com.garlator.sdccore.api.model.deserializers.InvoiceTypeDeserializer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;
import java.util.Map;

/**
 * Body of POST v3/invoices. Nothing is checked here: unknown invoice or transaction types arrive as
 * null and ValidationUtil reports them.
 */
public class InvoiceRequest {
    @JsonDeserialize(using = InvoiceTypeDeserializer.class)
    private InvoiceType invoiceType;
    @JsonDeserialize(using = InvoiceTransactionTypeDeserializer.class)
    private InvoiceTransactionType transactionType;
    /**
     * Stored as given; null and an empty list are both possible here and are not told apart.
     */
    private List<InvoicePayment> payment;
    private String cashier;
    private String buyerId;
    private String buyerCostCenterId;
    private String invoiceNumber;
    private String referentDocumentNumber;
    /**
     * Dates are kept as raw text; nothing in this class parses them or checks their format.
     */
    private String referentDocumentDT;
    private String dateAndTimeOfIssue;
    /**
     * Flag values are compared as text, so "1" turns an option on while "true", "yes" or " 1"
     * leave it off; keys must match exactly, case included.
     */
    private Map<String, String> options;
    /**
     * The list and its InvoiceItem objects are kept by reference, not copied.
     */
    private List<InvoiceItem> items;

    public InvoiceType getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(InvoiceType invoiceType) {
        this.invoiceType = invoiceType;
    }

    public InvoiceTransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(InvoiceTransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public List<InvoicePayment> getPayment() {
        return payment;
    }

    public void setPayment(List<InvoicePayment> payment) {
        this.payment = payment;
    }

    public String getCashier() {
        return cashier;
    }

    public void setCashier(String cashier) {
        this.cashier = cashier;
    }

    public String getBuyerId() {
        return buyerId;
    }

    public void setBuyerId(String buyerId) {
        this.buyerId = buyerId;
    }

    public String getBuyerCostCenterId() {
        return buyerCostCenterId;
    }

    public void setBuyerCostCenterId(String buyerCostCenterId) {
        this.buyerCostCenterId = buyerCostCenterId;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getReferentDocumentNumber() {
        return referentDocumentNumber;
    }

    public void setReferentDocumentNumber(String referentDocumentNumber) {
        this.referentDocumentNumber = referentDocumentNumber;
    }

    public String getReferentDocumentDT() {
        return referentDocumentDT;
    }

    public void setReferentDocumentDT(String referentDocumentDT) {
        this.referentDocumentDT = referentDocumentDT;
    }

    public String getDateAndTimeOfIssue() {
        return dateAndTimeOfIssue;
    }

    public void setDateAndTimeOfIssue(String dateAndTimeOfIssue) {
        this.dateAndTimeOfIssue = dateAndTimeOfIssue;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }

    public List<InvoiceItem> getItems() {
        return items;
    }

    public void setItems(List<InvoiceItem> items) {
        this.items = items;
    }

    /**
     * True only when the option omitTextualRepresentation is "1".
     */
    @JsonIgnore
    public boolean shouldOmitTextualRepresentation() {
        return isOptionSet("omitTextualRepresentation");
    }

    /**
     * True only when the option omitQRCodeGen is "1".
     */
    @JsonIgnore
    public boolean shouldOmitQRCodeGen() {
        return isOptionSet("omitQRCodeGen");
    }

    /**
     * A null map gives false before get is reached; a missing key gives null, which "1".equals
     * turns into false without an exception. Example: {"omitQRCodeGen":"1"} makes
     * shouldOmitQRCodeGen true and shouldOmitTextualRepresentation false.
     */
    private boolean isOptionSet(String optionName) {
        return options != null && "1".equals(options.get(optionName));
    }
}
