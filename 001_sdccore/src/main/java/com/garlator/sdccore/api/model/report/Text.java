package com.garlator.sdccore.api.model.report;

/**
 * A text line of a report; position is its alignment and may be null.
 */
public class Text {
    private String text;
    private PrintPosition position;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public PrintPosition getPosition() {
        return position;
    }

    public void setPosition(PrintPosition position) {
        this.position = position;
    }
}
