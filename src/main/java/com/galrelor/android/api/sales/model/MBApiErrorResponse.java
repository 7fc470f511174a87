package com.galrelor.android.api.sales.model;

/**
 * One error of the sales service; its error bodies are arrays of these.
 */
public class MBApiErrorResponse {

    private String code;

    public MBApiErrorResponse() {
    }

    public String getCode() {
        return code;
    }
}
