package com.weldaza.fma.model;

import java.util.List;

/**
 * The rewards service's reply to a redeem request: success (a voucher was issued) or the errors.
 */
public class PKVRedeemPointsResponse {

    private boolean success;
    private List<PKVErrorCode> errors;

    public boolean isSuccess() {
        return success;
    }

    public List<PKVErrorCode> getErrors() {
        return errors;
    }
}
