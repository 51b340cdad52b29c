/*
 * Carries an error message and, optionally, a list of PropertyError entries. The list is created
 * on the first addPropertyError, and JSON output leaves it out while it is null.
 */
package com.garlator.sdccore.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

public class ModelError {
    String message;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    List<PropertyError> modelState;

    public ModelError() {
    }

    public ModelError(String message) {
        this.message = message;
    }

    /**
     * Wraps the code in a single PropertyError, so hasErrors returns true.
     */
    public ModelError(String message, ApiErrCode apiErrCode) {
        this.message = message;
        addPropertyError(new PropertyError(apiErrCode));
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<PropertyError> getModelState() {
        return modelState;
    }

    public void setModelState(List<PropertyError> modelState) {
        this.modelState = modelState;
    }

    public void addPropertyError(PropertyError propertyError) {
        if (modelState == null) {
            modelState = new ArrayList<>();
        }
        modelState.add(propertyError);
    }

    /**
     * Returns false both for a list never created and for an empty list passed to setModelState.
     */
    public boolean hasErrors() {
        return modelState != null && !modelState.isEmpty();
    }
}
