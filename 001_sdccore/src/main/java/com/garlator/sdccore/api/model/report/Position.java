package com.garlator.sdccore.api.model.report;

/**
 * Placement of a report element: alignment on the paper and its size ("wight" as spelled by the
 * callers). Values are boxed and may be null.
 */
public class Position {
    private PrintPosition position;
    private Integer wight;
    private Integer height;

    public Position() {
    }

    public Position(PrintPosition position, Integer wight, Integer height) {
        this.position = position;
        this.wight = wight;
        this.height = height;
    }

    public PrintPosition getPosition() {
        return position;
    }

    public void setPosition(PrintPosition position) {
        this.position = position;
    }

    public Integer getWight() {
        return wight;
    }

    public void setWight(Integer wight) {
        this.wight = wight;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }
}
