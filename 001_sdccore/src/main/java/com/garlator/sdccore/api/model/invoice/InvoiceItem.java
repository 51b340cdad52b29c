package com.garlator.sdccore.api.model.invoice;

import com.garlator.sdccore.api.model.deserializers.BigDecimalDeserializer;
import com.garlator.sdccore.utils.NumberUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigDecimal;
import java.util.List;

/**
 * One item of an invoice request. unitPrice and quantity are bound from their JSON text, which is
 * kept beside the parsed value: text that is no number leaves the BigDecimal null but the text
 * non-blank, so validation reports it as invalid rather than missing.
 */
public class InvoiceItem {
    private String name;
    private String gtin;
    private List<String> labels;
    private BigDecimal unitPrice;
    // the raw texts are transient so they stay out of the Gson JSON in audit packages
    private transient String unitPriceStr;
    private BigDecimal quantity;
    private transient String quantityStr;
    // unusable text gives null, reported as missing
    @JsonDeserialize(using = BigDecimalDeserializer.class)
    private BigDecimal totalAmount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGtin() {
        return gtin;
    }

    public void setGtin(String gtin) {
        this.gtin = gtin;
    }

    public List<String> getLabels() {
        return labels;
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    /**
     * Takes the JSON text of the number or string as given, e.g. "1.500" keeps its scale.
     */
    public void setUnitPrice(String unitPriceStr) {
        this.unitPriceStr = unitPriceStr;
        this.unitPrice = NumberUtil.toBigDecimal(unitPriceStr);
    }

    @JsonIgnore
    public String getUnitPriceStr() {
        return unitPriceStr;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantityStr) {
        this.quantityStr = quantityStr;
        this.quantity = NumberUtil.toBigDecimal(quantityStr);
    }

    @JsonIgnore
    public String getQuantityStr() {
        return quantityStr;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }
}
