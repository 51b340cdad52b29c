package com.garlator.sdccore.api.model.invoice;

/**
 * Answer of POST v3/printers: "Ok" or "NOk".
 */
public class PrinterResponse {
    private String response;

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
