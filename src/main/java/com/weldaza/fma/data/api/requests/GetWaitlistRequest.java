/*
 * Sends GetWaitlistEntries for a client the caller names, unlike the sibling calls that read the
 * client id from the app session.
 */
package com.weldaza.fma.data.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.model.GetWaitlistEntriesResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads a client's waitlist entries.
 */
public class GetWaitlistRequest extends FmaRequest<GetWaitlistEntriesResponse> {

    private final String clientId;

    public GetWaitlistRequest(String clientId, Response.ErrorListener errorListener,
                              Response.Listener<GetWaitlistEntriesResponse> listener) {
        super("GetWaitlistEntries", GetWaitlistEntriesResponse.class, listener, errorListener);
        this.clientId = clientId;
    }

    @Override
    protected Object getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        // The id is sent exactly as given at construction, with no check for null or empty, so the
        // caller decides whose entries are loaded.
        parameters.put("clientId", clientId);
        return parameters;
    }
}
