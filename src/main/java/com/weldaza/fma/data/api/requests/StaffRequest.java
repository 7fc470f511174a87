/*
 * Builds a GetStaff body from a day and an array of staff filters for FmaRequest to post. It
 * formats the date itself with the same ISO 8601 pattern as SessionTimesRequest.format rather than
 * calling that helper.
 */
package com.weldaza.fma.data.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.model.GetStaffResponse;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Loads the studio's staff working on a day who match the filters (GetStaff), e.g.
 * "ClassInstructor" or "AppointmentInstructor".
 */
public class StaffRequest extends FmaRequest<GetStaffResponse> {

    private final Date startDate;
    private final String[] filters;

    public StaffRequest(Date startDate, String[] filters, Response.ErrorListener errorListener,
                        Response.Listener<GetStaffResponse> listener) {
        super("GetStaff", GetStaffResponse.class, listener, errorListener);
        this.startDate = startDate;
        this.filters = filters;
    }

    @Override
    protected Object getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        // startDate must be non-null: SimpleDateFormat.format throws on null, and this line has no
        // null guard such as the one in SessionTimesRequest.format.
        parameters.put("startDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(startDate));
        // The filter array is wrapped as a list for serialisation; a null array stays null.
        parameters.put("filters", filters == null ? null : Arrays.asList(filters));
        return parameters;
    }
}
