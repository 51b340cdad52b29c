/*
 * Describes one printed item line as a plain bean whose setters store values unchanged.
 */
package com.garlator.sdccore.api.model.printer;

/**
 * One printed item line. quantity and value default to 0 when absent; price may be null.
 */
public class InvoiceReusultItem {
    private String vatCode;
    private String productName;
    private String unitName;
    private double quantity;
    /**
     * Boxed Double, unlike quantity and value, so an absent price can be told apart from 0.
     */
    private Double price;
    /**
     * A double holds amounts in binary, so 0.1 is only close to one tenth; totals built from these
     * values may need rounding before they are printed.
     */
    private double value;

    public String getVatCode() {
        return vatCode;
    }

    public void setVatCode(String vatCode) {
        this.vatCode = vatCode;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
