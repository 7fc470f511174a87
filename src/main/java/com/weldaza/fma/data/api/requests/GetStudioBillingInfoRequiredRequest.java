package com.weldaza.fma.data.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.model.GetStudioBillingInfoRequiredResponse;

/**
 * Loads the studio's client alerts (such as billing information being required). The gym goes in the GymId header.
 */
public class GetStudioBillingInfoRequiredRequest extends FmaRequest<GetStudioBillingInfoRequiredResponse> {

    public GetStudioBillingInfoRequiredRequest(Response.ErrorListener errorListener, Response.Listener<GetStudioBillingInfoRequiredResponse> listener) {
        super("GetStudioBillingInfoRequired", GetStudioBillingInfoRequiredResponse.class, listener, errorListener);
    }
}
