package com.weldaza.fma.data.remote.requests.perkville;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.PKVGetPerksResponse;

/**
 * Loads the perks of the studio's rewards program: ways to earn points and perks to redeem.
 */
public class PerksRequest extends PerkvilleRequest<PKVGetPerksResponse> {

    public PerksRequest(String apiKey, String token, Response.Listener<PKVGetPerksResponse> listener,
                        Response.ErrorListener errorListener) {
        super(Request.Method.GET, "perks", apiKey, token, PKVGetPerksResponse.class, listener, errorListener);
    }
}
