package com.weldaza.fma.data.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.model.GetClientReferralTypesResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the referral types ("how did you hear of us") the gym's studio offers
 * (GetClientReferralTypes).
 */
public class GetClientReferralTypesRequest extends FmaRequest<GetClientReferralTypesResponse> {

    private final String clientId;

    /**
     * @param clientId the client, or null for a new client
     */
    public GetClientReferralTypesRequest(String clientId, Response.ErrorListener errorListener,
                                         Response.Listener<GetClientReferralTypesResponse> listener) {
        super("GetClientReferralTypes", GetClientReferralTypesResponse.class, listener, errorListener);
        this.clientId = clientId;
    }

    @Override
    protected Object getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("clientId", clientId);
        return parameters;
    }
}
