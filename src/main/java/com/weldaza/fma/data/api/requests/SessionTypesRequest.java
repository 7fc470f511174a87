package com.weldaza.fma.data.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.model.GetSessionTypesResponse;

/**
 * Loads the kinds of appointment the studio offers online (GetSessionTypes).
 */
public class SessionTypesRequest extends FmaRequest<GetSessionTypesResponse> {

    public SessionTypesRequest(Response.ErrorListener errorListener, Response.Listener<GetSessionTypesResponse> listener) {
        super("GetSessionTypes", GetSessionTypesResponse.class, listener, errorListener);
    }
}
