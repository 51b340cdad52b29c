/*
 * Pairs an invoice request with the result produced for it. It is a mutable holder that can be
 * built empty and filled through setters, or created complete in one constructor call.
 */
package com.garlator.sdccore.api.model.invoice;

public class Invoice {

    InvoiceRequest request;

    InvoiceResult result;

    public Invoice() {
    }

    public Invoice(InvoiceRequest request, InvoiceResult result) {
        this.request = request;
        this.result = result;
    }

    public InvoiceRequest getRequest() {
        return request;
    }

    public void setRequest(InvoiceRequest request) {
        this.request = request;
    }

    public InvoiceResult getResult() {
        return result;
    }

    public void setResult(InvoiceResult result) {
        this.result = result;
    }
}
