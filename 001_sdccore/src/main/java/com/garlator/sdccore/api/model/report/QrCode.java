/*
 * Holds a base64 string together with placement values, which come from a Position's three getters
 * and go to the superclass constructor.
 */
package com.garlator.sdccore.api.model.report;

public class QrCode extends Position {
    private String base64;

    public QrCode(String base64, Position position) {
        super(position.getPosition(), position.getWight(), position.getHeight());
        this.base64 = base64;
    }

    public QrCode() {
    }

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }
}
