package com.weldaza.fma.data.api.request;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.api.requests.FmaRequest;
import com.weldaza.fma.model.GetClassScheduleResponse;
import com.weldaza.fma.session.AppSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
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
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("clientId", AppSession.getInstance(Application.getInstance()).getClientId());
        parameters.put("classScheduleId", classScheduleId);
        parameters.put("startDate", format.format(startDate));
        parameters.put("endDate", format.format(endDate));
        return parameters;
    }
}
