package com.garlator.sdccore.protocols.taxapi.model;

/**
 * HTTP status code and body of a TaxCore call. The no-arg constructor marks a call that got no
 * answer: code 0, body null.
 */
public class ApiResponse {
    int code;
    String responseBody;

    public ApiResponse() {
        super();
    }

    public ApiResponse(int code, String responseBody) {
        this.code = code;
        this.responseBody = responseBody;
    }

    public int getCode() {
        return code;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
