/*
 * Maps a JSON payment type to an InvoicePaymentType from a number, a numeric string or a constant
 * name in any letter case. Codes resolve through the enum's getByValue table and names through
 * valueOf after case normalisation. Anything that cannot be matched gives null rather than a parse
 * error.
 */
package com.garlator.sdccore.api.model.deserializers;

import com.garlator.sdccore.api.model.invoice.InvoicePaymentType;
import com.garlator.sdccore.utils.StringUtil;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class InvoicePaymentTypeDeserializer extends JsonDeserializer<InvoicePaymentType> {
    @Override
    public InvoicePaymentType deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        InvoicePaymentType paymentType = null;
        // A numeric token is looked up by code directly, so an unknown code such as 9 comes back
        // as null from getByValue.
        if(jp.getCurrentToken().isNumeric())
            paymentType = InvoicePaymentType.getByValue(jp.getIntValue());
        else {
            try {
                String paymentTypeString = jp.getValueAsString();
                if (StringUtil.isNumeric(paymentTypeString))
                    paymentType = InvoicePaymentType.getByValue(Integer.parseInt(paymentTypeString));
                else {
                    // Lower-casing and then capitalizing turns "CASH" into "Cash", which fits
                    // one-word constants. The two-word constants need the explicit cases below,
                    // because "WIRETRANSFER" would otherwise become "Wiretransfer" and fail
                    // valueOf.
                    String typeName = StringUtils.capitalize(paymentTypeString.toLowerCase());
                    if (paymentTypeString.equalsIgnoreCase("wiretransfer"))
                        typeName = InvoicePaymentType.WireTransfer.name();
                    else if (paymentTypeString.equalsIgnoreCase("mobilemoney"))
                        typeName = InvoicePaymentType.MobileMoney.name();

                    // valueOf throws for a name with no matching constant. The catch below turns
                    // that, or a null string failing on toLowerCase, into a null result.
                    paymentType = InvoicePaymentType.valueOf(typeName);
                }
            } catch (Exception ex) {
            }
        }
        return paymentType;
    }
}
