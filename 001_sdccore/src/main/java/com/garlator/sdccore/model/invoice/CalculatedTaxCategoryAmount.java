/*
 * Pairs one TaxRateCategory with its tax amount; both fields are package-private and mutable.
 */
package com.garlator.sdccore.model.invoice;

import com.garlator.sdccore.api.model.TaxRateCategory;

import java.math.BigDecimal;

public class CalculatedTaxCategoryAmount {

    TaxRateCategory category;
    BigDecimal taxAmount;

    /**
     * Leaves category and taxAmount null, unlike CalculatedTaxRateAmount, whose two-argument
     * constructor starts its amount at zero.
     */
    public CalculatedTaxCategoryAmount() {
    }

    /**
     * Stores both values as given, null included.
     */
    public CalculatedTaxCategoryAmount(TaxRateCategory category, BigDecimal taxAmount) {
        this.category = category;
        this.taxAmount = taxAmount;
    }

    public TaxRateCategory getCategory() {
        return category;
    }

    public void setCategory(TaxRateCategory category) {
        this.category = category;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }
}
