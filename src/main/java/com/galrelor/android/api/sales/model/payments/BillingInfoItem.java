package com.galrelor.android.api.sales.model.payments;

/**
 * A card stored on the user's account (the account service's billing info): its id there, and
 * the last four digits and expiry the sales service's payment method of that card shows too.
 */
public class BillingInfoItem {

    private long id;
    private String lastFour;
    private int expMonth;
    private int expYear;

    public long getId() {
        return id;
    }

    public String getLastFour() {
        return lastFour;
    }

    public int getExpMonth() {
        return expMonth;
    }

    public int getExpYear() {
        return expYear;
    }
}
