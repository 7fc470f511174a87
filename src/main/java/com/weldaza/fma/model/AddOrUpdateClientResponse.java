package com.weldaza.fma.model;

/**
 * The answer to a client update: the status, and the client as saved.
 */
public class AddOrUpdateClientResponse extends BaseMindBodyResponse {

    private Client client;

    public Client getClient() {
        return client;
    }
}
