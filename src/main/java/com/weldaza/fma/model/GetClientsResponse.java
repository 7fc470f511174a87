package com.weldaza.fma.model;

/**
 * The signed-in user's client at the gym; null when the user has none there.
 */
public class GetClientsResponse {

    private Client client;

    public Client getClient() {
        return client;
    }
}
