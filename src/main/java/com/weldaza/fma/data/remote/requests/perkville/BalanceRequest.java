/*
 * Sends a GET to the rewards service's balance path. It has no body, because PerkvilleRequest
 * builds one only for POST, and it sends the API key header and the bearer token when they are
 * given.
 */
package com.weldaza.fma.data.remote.requests.perkville;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.GetBalanceResponse;

/**
 * Loads the signed-in client's rewards membership and points balance.
 */
public class BalanceRequest extends PerkvilleRequest<GetBalanceResponse> {

    public BalanceRequest(String apiKey, String token, Response.Listener<GetBalanceResponse> listener,
                          Response.ErrorListener errorListener) {
        super(Request.Method.GET, "balance", apiKey, token, GetBalanceResponse.class, listener, errorListener);
    }
}
