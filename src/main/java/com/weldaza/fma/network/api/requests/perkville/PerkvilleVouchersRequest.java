/*
 * Builds the rewards-service GET for one client's vouchers, with the result going to the listener
 * and failures to the error listener.
 */
package com.weldaza.fma.network.api.requests.perkville;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.data.remote.requests.perkville.PerkvilleRequest;
import com.weldaza.fma.model.PKVGetVouchersResponse;

/**
 * Loads the vouchers the studio's client got by redeeming rewards points.
 */
public class PerkvilleVouchersRequest extends PerkvilleRequest<PKVGetVouchersResponse> {

    public PerkvilleVouchersRequest(String clientId, String token, Response.Listener<PKVGetVouchersResponse> listener,
                                    Response.ErrorListener errorListener) {
        // The path is relative: client id "42" gives "clients/42/vouchers". The token is handed on
        // unchanged to the shared rewards request.
        super(Request.Method.GET, "clients/" + clientId + "/vouchers", null, token, PKVGetVouchersResponse.class,
                listener, errorListener);
    }
}
