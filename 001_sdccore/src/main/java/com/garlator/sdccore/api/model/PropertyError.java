package com.garlator.sdccore.api.model;

import java.util.Collections;
import java.util.List;

/**
 * One entry of ModelError.modelState, e.g. {"property": "items[0].unitPrice", "errors": ["2805"]}.
 */
public class PropertyError {
    private String property;
    private List<String> errors;

    /**
     * An error that belongs to no request property: property stays null, errors holds the code.
     */
    public PropertyError(ApiErrCode apiErrCode) {
        this.errors = Collections.singletonList(apiErrCode.getCode());
    }

    public PropertyError(String propertyPath, List<String> errorCodes) {
        this.property = propertyPath;
        this.errors = errorCodes;
    }

    public String getProperty() {
        return property;
    }

    public List<String> getErrors() {
        return errors;
    }
}
