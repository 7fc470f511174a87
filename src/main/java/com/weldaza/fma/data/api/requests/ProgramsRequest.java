/*
 * Sends a GetPrograms body that holds only the onlineOnly flag; the gym is identified by the GymId
 * header, which FmaRequest.execute adds from the session.
 */
package com.weldaza.fma.data.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.model.GetProgramsResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the studio's programs; onlineOnly keeps those sold in the app only.
 */
public class ProgramsRequest extends FmaRequest<GetProgramsResponse> {

    private final boolean onlineOnly;

    public ProgramsRequest(boolean onlineOnly, Response.ErrorListener errorListener,
                           Response.Listener<GetProgramsResponse> listener) {
        super("GetPrograms", GetProgramsResponse.class, listener, errorListener);
        this.onlineOnly = onlineOnly;
    }

    @Override
    protected Object getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        // The flag is a primitive boolean, so it is always present in the body, as false when the
        // caller does not restrict to online programs.
        parameters.put("onlineOnly", onlineOnly);
        return parameters;
    }
}
