/*
 * Converts a JSON invoice type into an InvoiceType from a numeric code, a numeric string or a
 * constant name in any case. Any unmatched or unreadable value yields null.
 */
package com.garlator.sdccore.api.model.deserializers;

import com.garlator.sdccore.api.model.invoice.InvoiceType;
import com.garlator.sdccore.utils.StringUtil;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class InvoiceTypeDeserializer extends JsonDeserializer<InvoiceType> {
    @Override
    public InvoiceType deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        InvoiceType invoiceType = null;
        if(jp.getCurrentToken().isNumeric())
            invoiceType = InvoiceType.getByValue(jp.getIntValue());
        else {
            try {
                String invoiceTypeString = jp.getValueAsString();
                // A code sent as text is treated like a number, e.g. "2" resolves by code to Copy.
                if (StringUtil.isNumeric(invoiceTypeString))
                    invoiceType = InvoiceType.getByValue(Integer.parseInt(invoiceTypeString));
                else {
                    // Lower-casing then capitalizing maps both "PROFORMA" and "proforma" to
                    // "Proforma". An unknown name makes valueOf throw, and the result stays null.
                    String typeName = StringUtils.capitalize(invoiceTypeString.toLowerCase());
                    invoiceType = InvoiceType.valueOf(typeName);
                }
            } catch (Exception ex) {}
        }
        return invoiceType;
    }
}
