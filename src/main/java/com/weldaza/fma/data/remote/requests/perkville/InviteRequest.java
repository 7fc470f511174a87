package com.weldaza.fma.data.remote.requests.perkville;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.PKVGenericResponse;

import java.util.Collections;

/**
 * Invites a friend, by e-mail address, to the studio's rewards program on behalf of the signed-in
 * client.
 */
public class InviteRequest extends PerkvilleRequest<PKVGenericResponse> {

    private final String email;

    public InviteRequest(String apiKey, String token, String email, Response.Listener<PKVGenericResponse> listener,
                         Response.ErrorListener errorListener) {
        super(Request.Method.POST, "invitations", apiKey, token, PKVGenericResponse.class, listener, errorListener);
        this.email = email;
    }

    @Override
    protected Object getBody() {
        return Collections.singletonMap("email", email);
    }
}
