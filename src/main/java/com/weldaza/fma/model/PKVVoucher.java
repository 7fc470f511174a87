package com.weldaza.fma.model;

import java.util.Date;

/**
 * A voucher the client got by redeeming points for a perk: the perk's title, the code to show at
 * the front desk, and when it expires.
 */
public class PKVVoucher {

    private String title;
    private String code;
    private Date expirationDate;

    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }
}
