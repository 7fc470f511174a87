package com.weldaza.fma.model;

import java.util.List;

/**
 * The rewards service's reply to a request that only succeeds or fails, such as an invitation: success or the errors.
 */
public class PKVGenericResponse {

    private boolean success;
    private List<PKVErrorCode> errors;

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    public List<PKVErrorCode> getErrors() {
        return errors;
    }
}
