package com.weldaza.fma.data.api.request;

import com.android.volley.Response;
import com.weldaza.fma.data.api.requests.FmaRequest;
import com.weldaza.fma.model.GetClassScheduleResponse;

import java.util.Date;
import java.util.Map;

/**
 * Loads class schedules with sessions between two dates (GetClassSchedules): the series of one
 * class schedule id, or, without one, the enrollments (workshops and multi-day courses).
 */
public class GetClassScheduleRequest extends FmaRequest<GetClassScheduleResponse> {

    private final Integer classScheduleId;
    private final Date startDate;
    private final Date endDate;

    public GetClassScheduleRequest(Integer classScheduleId, Date startDate, Date endDate,
                                   Response.ErrorListener errorListener,
                                   Response.Listener<GetClassScheduleResponse> listener) {
        super("GetClassSchedules", GetClassScheduleResponse.class, listener, errorListener);
        this.classScheduleId = classScheduleId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    protected Object getParameters() {
        Map<String, Object> parameters = clientWindow(startDate, endDate);
        parameters.put("classScheduleId", classScheduleId);
        return parameters;
    }
}
