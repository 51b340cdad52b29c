/*
 * Jackson deserializer that reads the current JSON value as text and parses it into a BigDecimal,
 * giving null instead of an error when the text is not a valid decimal.
 */
package com.garlator.sdccore.api.model.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.math.BigDecimal;

public class BigDecimalDeserializer extends JsonDeserializer<BigDecimal> {
    @Override
    public BigDecimal deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        BigDecimal number = null;
        try {
            String valueStr = jp.getValueAsString();
            // Example: "12.50" yields 12.50. A null string or text such as "abc" makes the
            // constructor throw, and the empty catch leaves number as null.
            number = new BigDecimal(valueStr);
        } catch(Exception ex) {}
        return number;
    }
}
