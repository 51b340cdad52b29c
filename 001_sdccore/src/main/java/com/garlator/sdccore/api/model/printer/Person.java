/*
 * Describes a buyer as four strings, with accessors and a toString that shows all four.
 */
package com.garlator.sdccore.api.model.printer;

import com.fasterxml.jackson.annotation.JsonAlias;

/**
 * Buyer printed under the receipt. JSON names are "name", "address", "pib" and "mb"; the upper-case
 * "PIB" and "MB" are accepted too.
 */
public class Person {
    private String name;
    private String address;
    @JsonAlias("PIB")
    private String pib;
    @JsonAlias("MB")
    private String mb;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Jackson lowercases the leading capitals of getPIB and setPIB, so the property is still "pib"
     * and matches the field and its "PIB" alias; getMB and setMB work the same way.
     */
    public String getPIB() {
        return pib;
    }

    public void setPIB(String pib) {
        this.pib = pib;
    }

    public String getMB() {
        return mb;
    }

    public void setMB(String mb) {
        this.mb = mb;
    }

    @Override
    public String toString() {
        // Prints every field, with null shown as "null", so a logged Person carries the buyer's
        // identifiers.
        return "Person{" +
                "name='" + name + '\'' +
                ", address='" + address + '\'' +
                ", pib='" + pib + '\'' +
                ", mb='" + mb + '\'' +
                '}';
    }
}
