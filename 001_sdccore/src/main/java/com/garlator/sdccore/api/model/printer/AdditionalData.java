package com.garlator.sdccore.api.model.printer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Extra print data a POS may send with PrintInvoice; nothing reads it, so whatever it holds is
 * dropped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdditionalData {
}
