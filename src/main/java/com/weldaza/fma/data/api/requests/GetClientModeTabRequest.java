package com.weldaza.fma.data.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.model.GetClientModeTabResponse;

/**
 * Loads the schedule tabs the gym shows its clients. The gym goes in the GymId header.
 */
public class GetClientModeTabRequest extends FmaRequest<GetClientModeTabResponse> {

    public GetClientModeTabRequest(Response.ErrorListener errorListener, Response.Listener<GetClientModeTabResponse> listener) {
        super("GetClientModeTabs", GetClientModeTabResponse.class, listener, errorListener);
    }
}
