/*
 * Mutable bean holding an audit status number and a list of TaxCoreCommand entries. toString
 * prints both fields.
 */
package com.garlator.sdccore.api.model;

import java.util.List;

public class AuditDataStatus {
    /**
     * Boxed, so it stays null when no status was set.
     */
    Integer status;

    List<TaxCoreCommand> commands;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public List<TaxCoreCommand> getCommands() {
        return commands;
    }

    public void setCommands(List<TaxCoreCommand> commands) {
        this.commands = commands;
    }

    @Override
    public String toString() {
        return "AuditDataStatus{" +
                "status=" + status +
                ", commands=" + commands +
                '}';
    }
}
