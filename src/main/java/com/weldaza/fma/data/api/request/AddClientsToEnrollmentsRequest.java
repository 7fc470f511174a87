package com.weldaza.fma.data.api.request;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.api.requests.FmaRequest;
import com.weldaza.fma.model.AddClientsToEnrollmentsResponse;
import com.weldaza.fma.session.AppSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Enrolls the session client in an enrollment (AddClientsToEnrollments): every session, or only
 * those from a date on for one that has already begun.
 */
public class AddClientsToEnrollmentsRequest extends FmaRequest<AddClientsToEnrollmentsResponse> {

    private final int classScheduleId;
    private final Date enrollFrom;
    private final boolean sendEmail;

    /**
     * @param enrollFrom the first day to enroll for, or null for the whole enrollment
     */
    public AddClientsToEnrollmentsRequest(int classScheduleId, Date enrollFrom, boolean sendEmail,
                                          Response.ErrorListener errorListener,
                                          Response.Listener<AddClientsToEnrollmentsResponse> listener) {
        super("AddClientsToEnrollments", AddClientsToEnrollmentsResponse.class, listener, errorListener);
        this.classScheduleId = classScheduleId;
        this.enrollFrom = enrollFrom;
        this.sendEmail = sendEmail;
    }

    @Override
    protected Object getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("clientId", AppSession.getInstance(Application.getInstance()).getClientId());
        parameters.put("classScheduleId", classScheduleId);
        if (enrollFrom != null) {
            parameters.put("enrollDateForward", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(enrollFrom));
        }
        parameters.put("sendEmail", sendEmail);
        return parameters;
    }
}
