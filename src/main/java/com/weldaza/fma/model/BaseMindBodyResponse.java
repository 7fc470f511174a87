package com.weldaza.fma.model;

/**
 * A studio app service answer that reports its outcome in a status text.
 */
public class BaseMindBodyResponse {

    private String status;

    /**
     * True when the status is "Success".
     */
    public boolean isSuccess() {
        return "Success".equals(status);
    }
}
