/*
 * Builds a GetResources body from a session type and a time window for FmaRequest to send. Both
 * times go through SessionTimesRequest.format, the same formatting that the bookable-items,
 * session-times and appointment calls use.
 */
package com.weldaza.fma.data.remote.request;

import com.android.volley.Response;
import com.weldaza.fma.data.api.requests.FmaRequest;
import com.weldaza.fma.model.GetResourcesResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the studio's resources free for a session type from start to end (GetResources).
 */
public class ResourcesRequest extends FmaRequest<GetResourcesResponse> {

    /**
     * The window is sent under the keys startTime and endTime, not the startDate and endDate keys
     * used by the date-window calls.
     */
    private final Date startTime;
    private final Date endTime;
    private final Integer sessionTypeId;

    public ResourcesRequest(Date startTime, Date endTime, Integer sessionTypeId, Response.ErrorListener errorListener,
                            Response.Listener<GetResourcesResponse> listener) {
        super("GetResources", GetResourcesResponse.class, listener, errorListener);
        this.startTime = startTime;
        this.endTime = endTime;
        this.sessionTypeId = sessionTypeId;
    }

    @Override
    protected Object getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("sessionTypeId", sessionTypeId);
        // format checks for null, so a null time reaches the body as null rather than throwing.
        parameters.put("startTime", SessionTimesRequest.format(startTime));
        parameters.put("endTime", SessionTimesRequest.format(endTime));
        return parameters;
    }
}
