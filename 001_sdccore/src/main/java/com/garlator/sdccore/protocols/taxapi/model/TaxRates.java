/*
 * Serializable holder for the current tax rate group and the list of all groups. The list is
 * stored and returned as the same reference. Serializing an instance works only if TaxRateGroup
 * and the list implementation are themselves serializable.
 */
package com.garlator.sdccore.protocols.taxapi.model;

import com.garlator.sdccore.api.model.TaxRateGroup;

import java.io.Serializable;
import java.util.List;

public class TaxRates implements Serializable {
    TaxRateGroup currentTaxRates;
    List<TaxRateGroup> allTaxRates;

    public TaxRateGroup getCurrentTaxRates() {
        return currentTaxRates;
    }

    public void setCurrentTaxRates(TaxRateGroup currentTaxRates) {
        this.currentTaxRates = currentTaxRates;
    }

    public List<TaxRateGroup> getAllTaxRates() {
        return allTaxRates;
    }

    public void setAllTaxRates(List<TaxRateGroup> allTaxRates) {
        this.allTaxRates = allTaxRates;
    }
}
