/*
 * Builds a GetActiveSessionTimes body from a session type and a time window. The class also owns
 * the format helper that BookableItemsRequest, ResourcesRequest and AppointmentRequest call to
 * write moments in the service's form.
 */
package com.weldaza.fma.data.remote.request;

import com.android.volley.Response;
import com.weldaza.fma.data.api.requests.FmaRequest;
import com.weldaza.fma.model.GetActiveSessionTimesResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Loads the times at which sessions of a session type may start between two moments
 * (GetActiveSessionTimes).
 */
public class SessionTimesRequest extends FmaRequest<GetActiveSessionTimesResponse> {

    private final Integer sessionTypeId;
    private final Date startTime;
    private final Date endTime;

    public SessionTimesRequest(Integer sessionTypeId, Date startTime, Date endTime, Response.ErrorListener errorListener,
                               Response.Listener<GetActiveSessionTimesResponse> listener) {
        super("GetActiveSessionTimes", GetActiveSessionTimesResponse.class, listener, errorListener);
        this.sessionTypeId = sessionTypeId;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    protected Object getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("sessionTypeId", sessionTypeId);
        parameters.put("startTime", format(startTime));
        parameters.put("endTime", format(endTime));
        return parameters;
    }

    /**
     * A moment as the studio app service reads it (ISO 8601 with the offset).
     */
    public static String format(Date date) {
        // A new SimpleDateFormat is made on each call because the class is not thread-safe, and a
        // null date maps to null. The XXX pattern writes the device's offset: nine thirty in a
        // zone two hours ahead of UTC ends in T09:30:00+02:00, and in UTC itself XXX writes Z
        // instead of +00:00.
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(date);
    }
}
