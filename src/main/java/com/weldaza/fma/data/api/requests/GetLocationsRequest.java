package com.weldaza.fma.data.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.model.GetLocationsResponse;

/**
 * Loads the gym's locations. The gym goes in the GymId header.
 */
public class GetLocationsRequest extends FmaRequest<GetLocationsResponse> {

    public GetLocationsRequest(Response.ErrorListener errorListener, Response.Listener<GetLocationsResponse> listener) {
        super("GetLocations", GetLocationsResponse.class, listener, errorListener);
    }
}
