package com.garlator.sdccore.api.model;

/**
 * A command queued by TaxCore for this card, filled by Gson. type holds a TaxCoreCommandType value;
 * payload is JSON, URL text or Base64 depending on the type.
 */
public class TaxCoreCommand {
    private int type;
    private String payload;
    private String uid;
    private String commandId;

    public int getType() {
        return type;
    }

    public String getPayload() {
        return payload;
    }

    public String getUid() {
        return uid;
    }

    public String getCommandId() {
        return commandId;
    }

    @Override
    public String toString() {
        return "TaxCoreCommand{" +
                "type=" + type +
                ", payload='" + payload + '\'' +
                ", uid='" + uid + '\'' +
                ", commandId='" + commandId + '\'' +
                '}';
    }
}
