/*
 * Holds one line of a tax summary as a plain bean; its setters store values unchanged and all
 * fields are null until set.
 */
package com.garlator.sdccore.api.model.invoice;

import java.math.BigDecimal;

/**
 * Tax total of one label. categoryType holds a TaxRateCategoryType value.
 */
public class InvoiceResultTaxItem {
    private String label;
    private String categoryName;
    /**
     * Boxed, so a missing type reads as null rather than 0.
     */
    private Integer categoryType;
    /**
     * As described for TaxRate, a percent, or an amount per unit for AmountPerQuantity categories;
     * amount holds the tax total reached for this label.
     */
    private BigDecimal rate;
    private BigDecimal amount;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public Integer getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(Integer categoryType) {
        this.categoryType = categoryType;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
