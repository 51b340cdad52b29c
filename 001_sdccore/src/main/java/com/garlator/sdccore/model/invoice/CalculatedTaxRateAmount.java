/*
 * Holds the tax amount for one TaxRate within its TaxRateCategory; the fields are package-private,
 * so code in the same package can change them directly.
 */
package com.garlator.sdccore.model.invoice;

import com.garlator.sdccore.api.model.TaxRate;
import com.garlator.sdccore.api.model.TaxRateCategory;

import java.math.BigDecimal;

public class CalculatedTaxRateAmount {
     TaxRate taxRate;
     TaxRateCategory taxRateCategory;
     BigDecimal taxAmount;

    /**
     * Leaves taxAmount null, so BigDecimal arithmetic on it fails until setTaxAmount is called.
     */
    public CalculatedTaxRateAmount() {
    }

    public CalculatedTaxRateAmount(TaxRate taxRate, TaxRateCategory taxRateCategory) {
        this.taxRate = taxRate;
        this.taxRateCategory = taxRateCategory;
        // Starting at zero lets a caller add amounts without a null check: for example,
        // ZERO.add(1.50) gives 1.50.
        this.taxAmount = BigDecimal.ZERO;
    }

    public TaxRate getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(TaxRate taxRate) {
        this.taxRate = taxRate;
    }

    public TaxRateCategory getTaxRateCategory() {
        return taxRateCategory;
    }

    public void setTaxRateCategory(TaxRateCategory taxRateCategory) {
        this.taxRateCategory = taxRateCategory;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }
}
