/*
 * Describes one tax category: its name, its TaxRateCategoryType, its TaxRate list and an order
 * number. Two setters carry JsonSetter, so JSON can give the type either as a categoryType enum
 * value or as a categoryTypeInt integer.
 */
package com.garlator.sdccore.api.model;

import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.List;

public class TaxRateCategory {
    private String name;
    private TaxRateCategoryType categoryType;
    private List<TaxRate> taxRates;
    /**
     * Primitive, so it reads 0 when never set.
     */
    private int orderId;

    public TaxRateCategory() {
    }

    public TaxRateCategory(String name, TaxRateCategoryType categoryType, List<TaxRate> taxRates, int orderId) {
        this.name = name;
        this.categoryType = categoryType;
        this.taxRates = taxRates;
        this.orderId = orderId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TaxRateCategoryType getCategoryType() {
        return categoryType;
    }

    @JsonSetter
    public void setCategoryType(TaxRateCategoryType categoryType) {
        this.categoryType = categoryType;
    }

    /**
     * Converts the integer through TaxRateCategoryType.getByValue, so 1 gives TaxOnTotal. An
     * unknown value such as 5 leaves categoryType null, and a null argument throws
     * NullPointerException when it is unboxed.
     */
    @JsonSetter
    public void setCategoryTypeInt(Integer categoryTypeInt) {
        this.categoryType = TaxRateCategoryType.getByValue(categoryTypeInt);
    }

    public List<TaxRate> getTaxRates() {
        return taxRates;
    }

    public void setTaxRates(List<TaxRate> taxRates) {
        this.taxRates = taxRates;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    @Override
    public String toString() {
        return "TaxRateCategory{" +
                "name='" + name + '\'' +
                ", categoryType=" + categoryType +
                ", taxRates=" + taxRates +
                ", orderId=" + orderId +
                '}';
    }
}
