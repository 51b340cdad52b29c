/*
 * Immutable-by-use pair of a card operation code and the raw response bytes. toString shows the
 * code name, the data length and the data as hex, and uses empty text when the data is null.
 */
package com.garlator.sdccore.protocols.taxcard;

import org.apache.commons.codec.binary.Hex;

public class CardResponse {

    CardOpCode opCode;
    byte[] data;

    public CardResponse(CardOpCode opCode, byte[] data) {
        this.opCode = opCode;
        this.data = data;
    }

    public CardOpCode getOpCode() {
        return opCode;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "CardResponse{" +
                "opCode=" + opCode.name() +
                ", dataLen=" + (data != null ? String.valueOf(data.length) : "") +
                ", data=" + (data != null ? Hex.encodeHexString(data) : "") +
                '}';
    }
}
