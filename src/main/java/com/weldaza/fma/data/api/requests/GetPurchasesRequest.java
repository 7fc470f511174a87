package com.weldaza.fma.data.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.model.GetPurchasesResponse;
import com.weldaza.fma.session.AppSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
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
        // ISO 8601 with the device's UTC offset, so the window means the same instants on the server.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("clientId", AppSession.getInstance(Application.getInstance()).getClientId());
        parameters.put("startDate", format.format(startDate));
        parameters.put("endDate", format.format(endDate));
        return parameters;
    }
}
