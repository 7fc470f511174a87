package com.weldaza.fma.data.api.request;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.api.requests.FmaRequest;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.session.AppSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Loads the classes that start between two dates (GetClasses), with the session client's state
 * for each, optionally without workshops, without cancelled classes, or of one class schedule.
 */
public class GetClassesRequest extends FmaRequest<GetClassesResponse> {

    private final boolean excludeWorkshops;
    private final boolean hideCanceled;
    private final Date startDate;
    private final Date endDate;
    private final Integer classScheduleId;

    public GetClassesRequest(boolean excludeWorkshops, boolean hideCanceled, Date startDate, Date endDate,
                             Integer classScheduleId, Response.ErrorListener errorListener,
                             Response.Listener<GetClassesResponse> listener) {
        super("GetClasses", GetClassesResponse.class, listener, errorListener);
        this.excludeWorkshops = excludeWorkshops;
        this.hideCanceled = hideCanceled;
        this.startDate = startDate;
        this.endDate = endDate;
        this.classScheduleId = classScheduleId;
    }

    @Override
    protected Object getParameters() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("clientId", AppSession.getInstance(Application.getInstance()).getClientId());
        parameters.put("excludeWorkshops", excludeWorkshops);
        parameters.put("hideCanceled", hideCanceled);
        parameters.put("startDate", format.format(startDate));
        parameters.put("endDate", format.format(endDate));
        parameters.put("classScheduleId", classScheduleId);
        return parameters;
    }
}
