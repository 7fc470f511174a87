package com.weldaza.fma.data.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.model.GetRequiredClientFieldsResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the names of the profile fields the gym's studio requires of a client
 * (GetRequiredClientFields).
 */
public class GetRequiredClientFieldsRequest extends FmaRequest<GetRequiredClientFieldsResponse> {

    private final String clientId;

    /**
     * @param clientId the client, or null for a new client
     */
    public GetRequiredClientFieldsRequest(String clientId, Response.ErrorListener errorListener,
                                          Response.Listener<GetRequiredClientFieldsResponse> listener) {
        super("GetRequiredClientFields", GetRequiredClientFieldsResponse.class, listener, errorListener);
        this.clientId = clientId;
    }

    @Override
    protected Object getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("clientId", clientId);
        return parameters;
    }
}
