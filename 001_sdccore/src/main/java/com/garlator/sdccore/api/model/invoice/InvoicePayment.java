/*
 * Describes one invoice payment as an amount and a payment type, bound from JSON whose keys may be
 * camel-case or capitalised. The type field is decoded by InvoicePaymentTypeDeserializer, so it
 * accepts either a code or a name.
 */
package com.garlator.sdccore.api.model.invoice;

import com.garlator.sdccore.api.model.deserializers.InvoicePaymentTypeDeserializer;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigDecimal;

public class InvoicePayment {
    @JsonAlias( {"amount", "Amount"})
    BigDecimal amount;
    @JsonAlias({"paymentType", "PaymentType"})
    @JsonDeserialize(using = InvoicePaymentTypeDeserializer.class)
    InvoicePaymentType paymentType;

    public InvoicePayment() {
    }

    public InvoicePayment(BigDecimal amount, InvoicePaymentType paymentType) {
        this.amount = amount;
        this.paymentType = paymentType;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public InvoicePaymentType getPaymentType() {
        return paymentType;
    }

    @JsonSetter
    public void setPaymentType(InvoicePaymentType paymentType) {
        this.paymentType = paymentType;
    }

    /**
     * Second setter that takes the type as an integer code. An unsupported code such as 7 sets the
     * type to null and overwrites any earlier value. A null argument fails when it is unboxed to
     * int.
     */
    @JsonSetter
    public void setPaymentTypeInt(Integer paymentTypeInt) {
        this.paymentType = InvoicePaymentType.getByValue(paymentTypeInt);
    }

    @Override
    public String toString() {
        return "InvoicePayment{" +
                "amount=" + amount +
                ", paymentType=" + paymentType +
                '}';
    }
}
