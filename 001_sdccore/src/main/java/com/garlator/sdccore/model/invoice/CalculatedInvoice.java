/*
 * Holds an invoice amount, a tax category count, lists of per-rate and per-category tax amounts
 * and a TaxRateGroup, all mutable and none computed here.
 */
package com.garlator.sdccore.model.invoice;

import com.garlator.sdccore.api.model.TaxRateGroup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CalculatedInvoice {
    /**
     * The fields are package-private, so classes in this package can read and write them without
     * the accessors.
     */
    BigDecimal invoiceAmount;
    /**
     * Set independently of taxCategoryAmounts; nothing here keeps the count equal to that list's
     * size.
     */
    int numberOfTaxCategories;
    /**
     * Both lists start empty, so their getters return a non-null list until a setter passes null.
     */
    List<CalculatedTaxRateAmount> taxRateAmounts = new ArrayList<>();
    List<CalculatedTaxCategoryAmount> taxCategoryAmounts = new ArrayList<>();
    TaxRateGroup taxRateGroup;

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public int getNumberOfTaxCategories() {
        return numberOfTaxCategories;
    }

    public void setNumberOfTaxCategories(int numberOfTaxCategories) {
        this.numberOfTaxCategories = numberOfTaxCategories;
    }

    public List<CalculatedTaxRateAmount> getTaxRateAmounts() {
        return taxRateAmounts;
    }

    public void setTaxRateAmounts(List<CalculatedTaxRateAmount> taxRateAmounts) {
        this.taxRateAmounts = taxRateAmounts;
    }

    public List<CalculatedTaxCategoryAmount> getTaxCategoryAmounts() {
        return taxCategoryAmounts;
    }

    public void setTaxCategoryAmounts(List<CalculatedTaxCategoryAmount> taxCategoryAmounts) {
        this.taxCategoryAmounts = taxCategoryAmounts;
    }

    public TaxRateGroup getTaxRateGroup() {
        return taxRateGroup;
    }

    public void setTaxRateGroup(TaxRateGroup taxRateGroup) {
        this.taxRateGroup = taxRateGroup;
    }
}
