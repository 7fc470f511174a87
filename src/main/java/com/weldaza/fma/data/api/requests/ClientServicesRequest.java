package com.weldaza.fma.data.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.model.GetClientServicesResponse;

import java.util.Date;
import java.util.Map;

/**
 * Loads the session client's pricing options of the given programs (null: all) that are good at
 * some time between two dates; sessionTypeIds narrows them to those session types (null: all),
 * and showActiveOnly leaves out those not usable now.
 */
public class ClientServicesRequest extends FmaRequest<GetClientServicesResponse> {

    private final Date startDate;
    private final Date endDate;
    private final int[] programIds;
    private final int[] sessionTypeIds;
    private final boolean showActiveOnly;

    public ClientServicesRequest(Date startDate, Date endDate, int[] programIds, int[] sessionTypeIds,
                                 boolean showActiveOnly, Response.ErrorListener errorListener,
                                 Response.Listener<GetClientServicesResponse> listener) {
        super("GetClientServices", GetClientServicesResponse.class, listener, errorListener);
        this.startDate = startDate;
        this.endDate = endDate;
        this.programIds = programIds;
        this.sessionTypeIds = sessionTypeIds;
        this.showActiveOnly = showActiveOnly;
    }

    @Override
    protected Object getParameters() {
        Map<String, Object> parameters = clientWindow(startDate, endDate);
        parameters.put("programIds", programIds);
        parameters.put("sessionTypeIds", sessionTypeIds);
        parameters.put("showActiveOnly", showActiveOnly);
        return parameters;
    }
}
