package com.weldaza.fma.model;

import android.support.annotation.StringRes;

import com.weldaza.hardcorepilates.R;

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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * A text for people that tells what the status means.
     */
    @StringRes
    public int getHumanizedMessageResource() {
        if ("Success".equals(status)) {
            return R.string.status_success;
        } else if ("InvalidParameters".equals(status)) {
            return R.string.status_invalid_parameters;
        }
        return R.string.generic_error_message;
    }
}
