package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The rewards service's reply to a vouchers request: the client's vouchers, expanded with their
 * perk's details.
 */
public class PKVGetVouchersResponse {

    private boolean success;
    private List<PKVVoucher> expanded = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public List<PKVVoucher> getExpanded() {
        return expanded;
    }
}
