/*
 * Pairs a server name with an ordered list of ReportText entries.
 */
package com.garlator.sdccore.api.model.report;

import java.util.List;

public class ReportSettings {
    private String serverName;
    private List<ReportText> report;

    /**
     * Keeps the given list by reference, so the caller and this object share it; the no-argument
     * constructor leaves both fields null.
     */
    public ReportSettings(String serverName, List<ReportText> report) {
        this.serverName = serverName;
        this.report = report;
    }

    public ReportSettings() {
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public List<ReportText> getReport() {
        return report;
    }

    public void setReport(List<ReportText> report) {
        this.report = report;
    }
}
