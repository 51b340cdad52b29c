/*
 * Mutable result holder that pairs the HTTP status code returned for a submitted audit package
 * with an AuditDataStatus value. The status code is a primitive int, so an instance built with the
 * no-argument constructor reports 0 until it is set, while the status stays null.
 */
package com.garlator.sdccore.protocols.taxapi.model;

import com.garlator.sdccore.api.model.AuditDataStatus;

public class SubmitAuditPackageResponse {
    int responseHttpStatusCode;
    AuditDataStatus auditDataStatus;

    public SubmitAuditPackageResponse() {
        super();
    }

    public SubmitAuditPackageResponse(int responseHttpStatusCode, AuditDataStatus auditDataStatus) {
        this.responseHttpStatusCode = responseHttpStatusCode;
        this.auditDataStatus = auditDataStatus;
    }

    public int getResponseHttpStatusCode() {
        return responseHttpStatusCode;
    }

    public void setResponseHttpStatusCode(int responseHttpStatusCode) {
        this.responseHttpStatusCode = responseHttpStatusCode;
    }

    public AuditDataStatus getAuditDataStatus() {
        return auditDataStatus;
    }

    public void setAuditDataStatus(AuditDataStatus auditDataStatus) {
        this.auditDataStatus = auditDataStatus;
    }
}
