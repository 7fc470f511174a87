package com.weldaza.fma.data.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.model.GetVisitsResponse;

import java.util.Date;
import java.util.Map;

/**
 * The session client's visits between two dates, as GetVisitsRequest loads them; unpaidsOnly
 * keeps only the visits no pricing option paid for.
 */
public class VisitsRequest extends GetVisitsRequest {

    private final boolean unpaidsOnly;

    public VisitsRequest(Date startDate, Date endDate, boolean unpaidsOnly, Response.ErrorListener errorListener,
                         Response.Listener<GetVisitsResponse> listener) {
        super(startDate, endDate, errorListener, listener);
        this.unpaidsOnly = unpaidsOnly;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Object getParameters() {
        Map<String, Object> parameters = (Map<String, Object>) super.getParameters();
        parameters.put("unpaidsOnly", unpaidsOnly);
        return parameters;
    }
}
