package com.garlator.sdccore.api.model.lcd;

/**
 * Body of POST v3/printers/lcd: name goes to the first row, then unitPrice and price, or change
 * when either of those is missing.
 */
public class CustomerDisplay {
    private String name;
    private String unitPrice;
    private String price;
    private String change;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getChange() {
        return change;
    }

    public void setChange(String change) {
        this.change = change;
    }

    @Override
    public String toString() {
        return "CustomerDisplay{" +
                "name='" + name + '\'' +
                ", unitPrice='" + unitPrice + '\'' +
                ", price='" + price + '\'' +
                ", change='" + change + '\'' +
                '}';
    }
}
