/*
 * Groups three strings, a footer, a header and a headline, in one mutable holder.
 */
package com.garlator.sdccore.api.model.report;

public class FiscalBill {
    private String invoiceFooter;
    private String invoiceHeader;
    private String headLine;

    /**
     * This is the only constructor, so an instance can only be built by passing all three values;
     * nulls are accepted and stored unchanged, with no trimming or checks.
     */
    public FiscalBill(String invoiceFooter, String invoiceHeader, String headLine) {
        this.invoiceFooter = invoiceFooter;
        this.invoiceHeader = invoiceHeader;
        this.headLine = headLine;
    }

    public String getInvoiceFooter() {
        return invoiceFooter;
    }

    public void setInvoiceFooter(String invoiceFooter) {
        this.invoiceFooter = invoiceFooter;
    }

    public String getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(String invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public String getHeadLine() {
        return headLine;
    }

    public void setHeadLine(String headLine) {
        this.headLine = headLine;
    }
}
