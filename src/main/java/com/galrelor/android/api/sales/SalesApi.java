package com.galrelor.android.api.sales;

import com.galrelor.android.util.api.service.oauth.AuthToken;

/**
 * Client of the studio's sales (cart, catalog and payments) service. The session hands it its
 * token, which the sales calls authenticate with.
 */
public final class SalesApi {

    private static AuthToken token;

    private SalesApi() {
    }

    public static synchronized void setToken(AuthToken authToken) {
        token = authToken;
    }
}
