/*
 * Groups TaxRateCategory entries under a group id and a validFrom time. SdcStatus uses it for both
 * its current and its full tax rate fields. Jackson writes validFrom as a string with second
 * precision and a numeric zone offset.
 */
package com.garlator.sdccore.api.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.ser.ZonedDateTimeSerializer;

import java.time.ZonedDateTime;
import java.util.List;

public class TaxRateGroup {
    @JsonSerialize(using = ZonedDateTimeSerializer.class)
    @JsonFormat(shape= JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ssZ")
    private ZonedDateTime validFrom;
    /**
     * Primitive, so a group built with the no-argument constructor has id 0 until it is set.
     */
    private int groupId;
    /**
     * Stored by reference, so the list passed to the constructor or setter is the same list the
     * getter returns.
     */
    private List<TaxRateCategory> taxCategories;

    public TaxRateGroup() {
    }

    public TaxRateGroup(ZonedDateTime validFrom, int groupId, List<TaxRateCategory> taxCategories) {
        this.validFrom = validFrom;
        this.groupId = groupId;
        this.taxCategories = taxCategories;
    }

    public ZonedDateTime getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(ZonedDateTime validFrom) {
        this.validFrom = validFrom;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public List<TaxRateCategory> getTaxCategories() {
        return taxCategories;
    }

    public void setTaxCategories(List<TaxRateCategory> taxCategories) {
        this.taxCategories = taxCategories;
    }

    /**
     * Includes each category's own toString, and through it each category's tax rate list.
     */
    @Override
    public String toString() {
        return "TaxRateGroup{" +
                "validFrom=" + validFrom +
                ", groupId=" + groupId +
                ", taxCategories=" + taxCategories +
                '}';
    }
}
