/*
 * Starts from the map that clientWindow returns for the two dates and adds the three filters to
 * it. The result goes out as the GetClasses parameters.
 */
package com.weldaza.fma.data.api.request;

import com.android.volley.Response;
import com.weldaza.fma.data.api.requests.FmaRequest;
import com.weldaza.fma.model.GetClassesResponse;

import java.util.Date;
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
    /**
     * Boxed so that it can be null when no single class schedule is wanted.
     */
    private final Integer classScheduleId;

    /**
     * Takes the error listener before the success listener, then hands them to FmaRequest in the
     * opposite order.
     */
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
        // The filters are put after the window, so a key of the same name from clientWindow would
        // be replaced by these values.
        Map<String, Object> parameters = clientWindow(startDate, endDate);
        parameters.put("excludeWorkshops", excludeWorkshops);
        parameters.put("hideCanceled", hideCanceled);
        // Put into the map even when it is null.
        parameters.put("classScheduleId", classScheduleId);
        return parameters;
    }
}
