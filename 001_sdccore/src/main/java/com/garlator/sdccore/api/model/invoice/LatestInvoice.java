/*
 * Ties an invoice result to the request identifier and card serial identifier it belongs to. There
 * is only a full constructor, so every instance starts from the three values passed in, though
 * setters can replace each one later.
 */
package com.garlator.sdccore.api.model.invoice;

public class LatestInvoice {
    String cardSerialUid;
    String requestId;
    InvoiceResult invoiceResult;

    public LatestInvoice(String cardSerialUid, String requestId, InvoiceResult invoiceResult) {
        this.cardSerialUid = cardSerialUid;
        this.requestId = requestId;
        this.invoiceResult = invoiceResult;
    }

    public String getCardSerialUid() {
        return cardSerialUid;
    }

    public void setCardSerialUid(String cardSerialUid) {
        this.cardSerialUid = cardSerialUid;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public InvoiceResult getInvoiceResult() {
        return invoiceResult;
    }

    public void setInvoiceResult(InvoiceResult invoiceResult) {
        this.invoiceResult = invoiceResult;
    }
}
