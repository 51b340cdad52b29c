/*
 * Bundles a list of InvoiceReusultItem entries with a character count and a server name. It is a
 * mutable bean built either empty or from all three values at once.
 */
package com.garlator.sdccore.api.model.printer;

import java.util.List;

public class StateReport {

    private Integer numOfCharacters;
    private String serverName;
    /**
     * The list reference is stored and returned exactly as passed, with no copy. Changes a caller
     * makes to that list therefore show up in this report, and a null list stays null.
     */
    private List<InvoiceReusultItem> invoiceReusultItem;


    public StateReport(Integer numOfCharacters, String serverName, List<InvoiceReusultItem> invoiceReusultItem) {
        this.numOfCharacters = numOfCharacters;
        this.serverName = serverName;
        this.invoiceReusultItem = invoiceReusultItem;
    }

    public StateReport() {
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

    public List<InvoiceReusultItem> getInvoiceReusultItem() {
        return invoiceReusultItem;
    }

    public void setInvoiceReusultItem(List<InvoiceReusultItem> invoiceReusultItem) {
        this.invoiceReusultItem = invoiceReusultItem;
    }
}
