/*
 * Reads a JSON transaction type as an InvoiceTransactionType from its numeric code or its name,
 * and returns null when neither matches. Numeric tokens and numeric strings both go through
 * getByValue. Other text is lower-cased, capitalized and resolved by constant name.
 */
package com.garlator.sdccore.api.model.deserializers;

import com.garlator.sdccore.api.model.invoice.InvoiceTransactionType;
import com.garlator.sdccore.utils.StringUtil;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class InvoiceTransactionTypeDeserializer extends JsonDeserializer<InvoiceTransactionType> {
    @Override
    public InvoiceTransactionType deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        InvoiceTransactionType invoiceTransactionType = null;
        if(jp.getCurrentToken().isNumeric())
            invoiceTransactionType = InvoiceTransactionType.getByValue(jp.getIntValue());
        else {
            try {
                String invoiceTransactionTypeString = jp.getValueAsString();
                // Handles codes sent as strings, so "1" resolves to Refund just as the number 1
                // would.
                if (StringUtil.isNumeric(invoiceTransactionTypeString))
                    invoiceTransactionType = InvoiceTransactionType.getByValue(Integer.parseInt(invoiceTransactionTypeString));
                else {
                    // Example: "REFUND" becomes "Refund" and matches. "return" becomes "Return",
                    // which matches no constant, so valueOf throws and the catch leaves the result
                    // null.
                    String typeName = StringUtils.capitalize(invoiceTransactionTypeString.toLowerCase());
                    invoiceTransactionType = InvoiceTransactionType.valueOf(typeName);
                }
            } catch (Exception ex) {}
        }
        return invoiceTransactionType;
    }
}
