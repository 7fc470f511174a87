package com.galrelor.android.api.sales.model.payments;

/**
 * A card stored on the user's account.
 */
public class BillingInfoItem {

    private long id;
}
