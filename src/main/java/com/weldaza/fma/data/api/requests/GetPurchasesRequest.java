/*
 * Supplies a GetPurchases body made of the session client id and the date window.
 * FmaRequest.clientWindow builds both, and execute turns them into JSON and posts them.
 */
package com.weldaza.fma.data.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.model.GetPurchasesResponse;

import java.util.Date;
import java.util.Map;

/**
 * Loads the session client's purchases (sale lines) sold between two dates.
 */
public class GetPurchasesRequest extends FmaRequest<GetPurchasesResponse> {

    private final Date startDate;
    private final Date endDate;

    public GetPurchasesRequest(Date startDate, Date endDate, Response.ErrorListener errorListener,
                               Response.Listener<GetPurchasesResponse> listener) {
        super("GetPurchases", GetPurchasesResponse.class, listener, errorListener);
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    protected Object getParameters() {
        // clientWindow passes each date to SimpleDateFormat.format, which throws on null, so both
        // dates must be set before execute runs.
        Map<String, Object> parameters = clientWindow(startDate, endDate);
        return parameters;
    }
}
