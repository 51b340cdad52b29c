/*
 * Mutable holder that pairs an audit request payload string with two card amounts. It is filled
 * either through the three-argument constructor or through the no-argument constructor and the
 * setters. All three fields are boxed and package-private, so each may be null and can be read or
 * written directly from the same package.
 */
package com.garlator.sdccore.protocols.taxapi.model;

public class ProofOfAuditRequest {
    String auditRequestPayload;
    // amount of money on card
    Long sum;
    // max amount (limit) of money that is available on the card
    Long limit;

    public ProofOfAuditRequest() {
        super();
    }

    public ProofOfAuditRequest(String auditRequestPayload, Long sum, Long limit) {
        this.auditRequestPayload = auditRequestPayload;
        this.sum = sum;
        this.limit = limit;
    }

    public String getAuditRequestPayload() {
        return auditRequestPayload;
    }

    public void setAuditRequestPayload(String auditRequestPayload) {
        this.auditRequestPayload = auditRequestPayload;
    }

    public Long getSum() {
        return sum;
    }

    public void setSum(Long sum) {
        this.sum = sum;
    }

    public Long getLimit() {
        return limit;
    }

    public void setLimit(Long limit) {
        this.limit = limit;
    }
}
