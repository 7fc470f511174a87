package com.weldaza.fma.data.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.session.AppSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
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
        // ISO 8601 with the device's UTC offset, so the window means the same instants on the server.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("clientId", AppSession.getInstance(Application.getInstance()).getClientId());
        parameters.put("startDate", format.format(startDate));
        parameters.put("endDate", format.format(endDate));
        return parameters;
    }
}
