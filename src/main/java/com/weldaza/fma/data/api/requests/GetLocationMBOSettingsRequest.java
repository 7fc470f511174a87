package com.weldaza.fma.data.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.model.GetLocationMBOSettingsResponse;

/**
 * Loads the settings of the gym's studio location. The gym goes in the GymId header.
 */
public class GetLocationMBOSettingsRequest extends FmaRequest<GetLocationMBOSettingsResponse> {

    public GetLocationMBOSettingsRequest(Response.ErrorListener errorListener, Response.Listener<GetLocationMBOSettingsResponse> listener) {
        super("GetLocationMBOSettings", GetLocationMBOSettingsResponse.class, listener, errorListener);
    }
}
