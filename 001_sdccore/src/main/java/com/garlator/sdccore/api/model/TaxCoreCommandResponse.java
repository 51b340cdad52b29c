/*
 * Pairs a TaxCore commandId with whether running that command succeeded; loadCommands counts the
 * entries whose getSuccess is true.
 */
package com.garlator.sdccore.api.model;

public class TaxCoreCommandResponse {
    private String commandId;
    private boolean success;

    public TaxCoreCommandResponse(String commandId, boolean success) {
        this.commandId = commandId;
        this.success = success;
    }

    public String getCommandId() {
        return commandId;
    }

    public boolean getSuccess() {
        return success;
    }
}
