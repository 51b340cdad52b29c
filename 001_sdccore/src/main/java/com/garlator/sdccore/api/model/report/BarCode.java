/*
 * Holds a text value together with placement values, which come from a Position's three getters
 * and go to the superclass constructor.
 */
package com.garlator.sdccore.api.model.report;

public class BarCode extends Position {
    private String text;

    public BarCode(String text, Position position) {
        super(position.getPosition(), position.getWight(), position.getHeight());
        this.text = text;
    }

    public BarCode() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
