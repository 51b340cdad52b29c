package com.garlator.sdccore.api.model;

import java.math.BigDecimal;

/**
 * One tax rate of a category, filled by Gson from TaxCore data. The label is a single character;
 * the rate is a percent, or an amount per unit for AmountPerQuantity categories.
 */
public class TaxRate {
    private String label;
    private BigDecimal rate;

    public String getLabel() {
        return label;
    }

    public BigDecimal getRate() {
        return rate;
    }
}
