/*
 * Carries the data used to lay out and print one invoice. This covers the invoice and transaction
 * types, an InvoiceResultPrinter result, header, footer and headline texts, the bayerId and
 * bayerConstId values, a Person, reference number and time, additional data, and the isImage flag.
 * It is a mutable bean with a no-argument constructor and an all-fields constructor. Some fields
 * have two accessors that read or write the same storage, so callers or bean mapping can use
 * either name. toString lists most fields but leaves out additionalData and isImage.
 */
package com.garlator.sdccore.api.model.printer;

import com.garlator.sdccore.api.model.invoice.InvoiceTransactionType;
import com.garlator.sdccore.api.model.invoice.InvoiceType;

public class PrintInvoice {

    /**
     * Read and written through two accessor pairs, getNumOfCharacters/setNumOfCharacters and
     * getNumberOfCharacters/setNumberOfCharacters. A value set through either name is seen through
     * both.
     */
    private Integer numOfCharacters;
    private String serverName;
    private InvoiceType invoiceType;
    private String userId;
    private InvoiceResultPrinter invoiceResult;
    private String invoiceFooter;
    private String invoiceHeader;
    private InvoiceTransactionType invoiceTransactionType;
    private Person person;
    private String bayerId;
    private String bayerConstId;
    private String esirInvoiceNumber;
    /**
     * Held as a String, so this class does no date parsing or format checking. It is exposed
     * through both dateAndTimeOfIssue() and getDateAndTimeOfIssue().
     */
    private String dateAndTimeOfIssue;
    private String refNumber;
    private String refDateAndTime;
    private String headLine;
    private AdditionalData additionalData;
    /**
     * Starts as false only through the no-argument constructor. The full constructor assigns its
     * argument as given, so a null passed there leaves the flag null.
     */
    private Boolean isImage = false;

    public PrintInvoice() {
    }

    /**
     * Parameter order differs from field order: the types and invoiceResult come before
     * serverName. Eleven parameters are Strings, so swapping two of them still compiles and
     * silently stores values in the wrong fields. Each of the eighteen fields is assigned once,
     * without checks.
     */
    public PrintInvoice(Integer numOfCharacters, InvoiceType invoiceType, InvoiceResultPrinter invoiceResult, InvoiceTransactionType invoiceTransactionType, String serverName, String invoiceFooter, String userId, String invoiceHeader, String bayerId, String bayerConstId, Person person, String esirInvoiceNumber, String dateAndTimeOfIssue, String refNumber, String refDateAndTime, String headLine, AdditionalData additionalData, Boolean isImage) {
        this.numOfCharacters = numOfCharacters;
        this.invoiceType = invoiceType;
        this.invoiceResult = invoiceResult;
        this.invoiceTransactionType = invoiceTransactionType;
        this.serverName = serverName;
        this.invoiceFooter = invoiceFooter;
        this.userId = userId;
        this.invoiceHeader = invoiceHeader;
        this.bayerId = bayerId;
        this.bayerConstId = bayerConstId;
        this.person = person;
        this.esirInvoiceNumber = esirInvoiceNumber;
        this.dateAndTimeOfIssue = dateAndTimeOfIssue;
        this.refNumber = refNumber;
        this.refDateAndTime = refDateAndTime;
        this.headLine = headLine;
        this.additionalData = additionalData;
        this.isImage = isImage;
    }

    public AdditionalData getAdditionalData() {
        return additionalData;
    }

    public Boolean getIsImage() {
        return isImage;
    }

    /**
     * Writes isImage despite its name. Apart from the full constructor, it is the only way to
     * change that flag.
     */
    public void setPrinter(Boolean image) {
        isImage = image;
    }

    public void setAdditionalData(AdditionalData additionalData) {
        this.additionalData = additionalData;
    }

    public String getHeadLine() {
        return headLine;
    }

    public void setHeadLine(String headLine) {
        this.headLine = headLine;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    public String getRefDateAndTime() {
        return refDateAndTime;
    }

    public void setRefDateAndTime(String refDateAndTime) {
        this.refDateAndTime = refDateAndTime;
    }

    public String getEsirInvoiceNumber() {
        return esirInvoiceNumber;
    }

    public void setEsirInvoiceNumber(String esirInvoiceNumber) {
        this.esirInvoiceNumber = esirInvoiceNumber;
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public String getBayerId() {
        return bayerId;
    }

    public void setBayerId(String bayerId) {
        this.bayerId = bayerId;
    }

    public String getBayerConstId() {
        return bayerConstId;
    }

    public void setBayerConstId(String bayerConstId) {
        this.bayerConstId = bayerConstId;
    }

    public String getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(String invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getInvoiceFooter() {
        return invoiceFooter;
    }

    public void setInvoiceFooter(String invoiceFooter) {
        this.invoiceFooter = invoiceFooter;
    }

    public Integer getNumOfCharacters() {
        return numOfCharacters;
    }

    public void setNumOfCharacters(Integer numOfCharacters) {
        this.numOfCharacters = numOfCharacters;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public InvoiceTransactionType getInvoiceTransactionType() {
        return invoiceTransactionType;
    }

    public void setInvoiceTransactionType(InvoiceTransactionType invoiceTransactionType) {
        this.invoiceTransactionType = invoiceTransactionType;
    }

    /**
     * Alias of getNumOfCharacters that reads the same field.
     */
    public Integer getNumberOfCharacters() {
        return numOfCharacters;
    }

    /**
     * Alias of setNumOfCharacters, so writing here also changes what getNumOfCharacters returns.
     */
    public void setNumberOfCharacters(Integer numberOfCharacters) {
        this.numOfCharacters = numberOfCharacters;
    }

    public InvoiceType getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(InvoiceType invoiceType) {
        this.invoiceType = invoiceType;
    }

    public InvoiceResultPrinter getInvoiceResult() {
        return invoiceResult;
    }

    public void setInvoiceResult(InvoiceResultPrinter invoiceResult) {
        this.invoiceResult = invoiceResult;
    }

    /**
     * Duplicate of getDateAndTimeOfIssue without the get prefix, returning the same field.
     */
    public String dateAndTimeOfIssue() {
        return dateAndTimeOfIssue;
    }

    public String getDateAndTimeOfIssue() {
        return dateAndTimeOfIssue;
    }

    public void setDateAndTimeOfIssue(String dateAndTimeOfIssue) {
        this.dateAndTimeOfIssue = dateAndTimeOfIssue;
    }


    @Override
    public String toString() {
        // Leaves out additionalData and isImage, so two instances that differ only in those
        // produce the same text.
        return "PrintInvoice{" +
                "numOfCharacters=" + numOfCharacters +
                ", serverName='" + serverName + '\'' +
                ", invoiceType=" + invoiceType +
                ", userId='" + userId + '\'' +
                ", invoiceResult=" + invoiceResult +
                ", invoiceFooter='" + invoiceFooter + '\'' +
                ", invoiceHeader='" + invoiceHeader + '\'' +
                ", invoiceTransactionType=" + invoiceTransactionType +
                ", person=" + person +
                ", bayerId='" + bayerId + '\'' +
                ", bayerConstId='" + bayerConstId + '\'' +
                ", esirInvoiceNumber='" + esirInvoiceNumber + '\'' +
                ", dateAndTimeOfIssue='" + dateAndTimeOfIssue + '\'' +
                ", refNumber='" + refNumber + '\'' +
                ", refDateAndTime='" + refDateAndTime + '\'' +
                ", headLine='" + headLine + '\'' +
                '}';
    }
}
