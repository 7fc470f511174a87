package com.galrelor.android.api.sales.model.pos;

/**
 * Body of checking out the cart for a client.
 */
public class ConsumerCheckoutRequest {

    private int clientId;

    public ConsumerCheckoutRequest(int clientId) {
        this.clientId = clientId;
    }
}
