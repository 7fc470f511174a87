package com.weldaza.fma.model;

/**
 * The signed-in user's client at the gym; null (and a status other than "Success") when the user
 * has none there.
 */
public class GetClientsResponse extends BaseMindBodyResponse {

    private Client client;

    public Client getClient() {
        return client;
    }
}
