/*
 * Supplies a GetVisits body made of the session client id and the date window from
 * FmaRequest.clientWindow. VisitsRequest extends this body by adding its unpaidsOnly key.
 */
package com.weldaza.fma.data.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.model.GetVisitsResponse;

import java.util.Date;
import java.util.Map;

/**
 * Loads the session client's visits (classes and appointments) that start between two dates.
 */
public class GetVisitsRequest extends FmaRequest<GetVisitsResponse> {

    private final Date startDate;
    private final Date endDate;

    public GetVisitsRequest(Date startDate, Date endDate, Response.ErrorListener errorListener,
                            Response.Listener<GetVisitsResponse> listener) {
        super("GetVisits", GetVisitsResponse.class, listener, errorListener);
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    protected Object getParameters() {
        // The result stays the mutable HashMap from clientWindow; VisitsRequest casts it to a Map
        // and adds a key, so returning any other type would break that subclass.
        Map<String, Object> parameters = clientWindow(startDate, endDate);
        return parameters;
    }
}
