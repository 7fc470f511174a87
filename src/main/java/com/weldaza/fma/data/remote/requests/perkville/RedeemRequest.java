/*
 * Builds a POST to the redeem path through the shared Perkville request base, passing along the
 * API key and token it is given. The only data it adds is the perk id, which getBody supplies as a
 * one-entry map.
 */
package com.weldaza.fma.data.remote.requests.perkville;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.PKVRedeemPointsResponse;

import java.util.Collections;

/**
 * Redeems the signed-in client's points for a perk; the service issues a voucher for it.
 */
public class RedeemRequest extends PerkvilleRequest<PKVRedeemPointsResponse> {

    private final String perkId;

    public RedeemRequest(String apiKey, String token, String perkId,
                         Response.Listener<PKVRedeemPointsResponse> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, "redeem", apiKey, token, PKVRedeemPointsResponse.class, listener, errorListener);
        this.perkId = perkId;
    }

    @Override
    protected Object getBody() {
        // A singleton map is immutable and allows a null value, so a null perkId still sends the
        // key.
        return Collections.singletonMap("perkId", perkId);
    }
}
