package com.weldaza.fma.data.api.gym;

import com.android.volley.Response;
import com.weldaza.fma.data.api.requests.FmaRequest;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.session.AppSession;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads a gym's info (contact, site id, settings) and stores it in the session before the
 * listener hears of it.
 */
public class GetGymInfoRequest extends FmaRequest<GymInfo> {

    private final String gymId;

    public GetGymInfoRequest(String gymId, final AppSession session, final Response.Listener<GymInfo> listener,
                             Response.ErrorListener errorListener) {
        super("GetGymInfo", GymInfo.class, info -> {
            session.setGymInfo(info);
            if (listener != null) {
                listener.onResponse(info);
            }
        }, errorListener);
        this.gymId = gymId;
    }

    @Override
    protected Object getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("gymId", gymId);
        return parameters;
    }
}
