package com.weldaza.fma.data.remote.request;

import com.android.volley.Response;
import com.weldaza.fma.data.api.requests.FmaRequest;
import com.weldaza.fma.model.AddOrUpdateAppointmentsResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Books an appointment for the signed-in client, or cancels one (AddOrUpdateAppointments).
 */
public class AppointmentRequest extends FmaRequest<AddOrUpdateAppointmentsResponse> {

    private final Map<String, Object> parameters = new HashMap<>();

    /**
     * Books the session type with the staff member at the location from the start time.
     */
    public AppointmentRequest(Integer locationId, Long staffId, Integer resourceId, Integer sessionTypeId, Date startDateTime,
                              String notes, boolean sendEmail, Response.ErrorListener errorListener,
                              Response.Listener<AddOrUpdateAppointmentsResponse> listener) {
        super("AddOrUpdateAppointments", AddOrUpdateAppointmentsResponse.class, listener, errorListener);
        parameters.put("locationId", locationId);
        parameters.put("staffId", staffId);
        parameters.put("resourceId", resourceId);
        parameters.put("sessionTypeId", sessionTypeId);
        parameters.put("startDateTime", SessionTimesRequest.format(startDateTime));
        parameters.put("notes", notes);
        parameters.put("sendEmail", sendEmail);
    }

    /**
     * Cancels the appointment; lateCancel says the client accepts that it counts as a late cancel.
     */
    public AppointmentRequest(Integer appointmentId, Boolean lateCancel, boolean sendEmail, Response.ErrorListener errorListener,
                              Response.Listener<AddOrUpdateAppointmentsResponse> listener) {
        super("AddOrUpdateAppointments", AddOrUpdateAppointmentsResponse.class, listener, errorListener);
        parameters.put("appointmentId", appointmentId);
        parameters.put("execute", Boolean.TRUE.equals(lateCancel) ? "latecancel" : "cancel");
        parameters.put("sendEmail", sendEmail);
    }

    @Override
    protected Object getParameters() {
        return parameters;
    }
}
