package com.weldaza.fma.model;

/**
 * The session client's account balance at the studio.
 */
public class GetClientAccountBalancesResponse {

    private ClientBalance client;

    /**
     * A client and the credit on its account.
     */
    public static class ClientBalance {

        private Double accountBalance;

        public Double getAccountBalance() {
            return accountBalance;
        }
    }

    public ClientBalance getClient() {
        return client;
    }
}
