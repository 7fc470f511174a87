package com.weldaza.fma.network.api.requests.perkville;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.data.remote.requests.perkville.PerkvilleRequest;
import com.weldaza.fma.model.PKVAddClientResponse;

/**
 * Makes the studio's client a member of the rewards program, under the client's e-mail address.
 */
public class PerkvilleSubscribeRequest extends PerkvilleRequest<PKVAddClientResponse> {

    public PerkvilleSubscribeRequest(String clientId, String token, Response.Listener<PKVAddClientResponse> listener,
                                     Response.ErrorListener errorListener) {
        super(Request.Method.POST, "clients/" + clientId + "/membership", null, token, PKVAddClientResponse.class,
                listener, errorListener);
    }
}
