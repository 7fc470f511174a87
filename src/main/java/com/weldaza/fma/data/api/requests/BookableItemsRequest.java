/*
 * Builds a GetBookableItems body from the session type, the chosen staff and a date window;
 * FmaRequest.execute calls getParameters, turns the map into JSON and posts it. Staff objects are
 * reduced to their ids, and both dates go through SessionTimesRequest.format, so they take the
 * same ISO 8601 form as the other booking calls.
 */
package com.weldaza.fma.data.api.requests;

import com.android.volley.Response;
import com.weldaza.fma.data.remote.request.SessionTimesRequest;
import com.weldaza.fma.model.GetBookableItemsResponse;
import com.weldaza.fma.model.Staff;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the stretches of appointment instructors' time free for a session type from one day to
 * another (GetBookableItems), of the chosen staff only when some are chosen.
 */
public class BookableItemsRequest extends FmaRequest<GetBookableItemsResponse> {

    private final Integer sessionTypeId;
    private final List<Staff> staff;
    private final Date startDate;
    private final Date endDate;

    public BookableItemsRequest(Integer sessionTypeId, List<Staff> staff, Date startDate, Date endDate,
                                Response.ErrorListener errorListener, Response.Listener<GetBookableItemsResponse> listener) {
        super("GetBookableItems", GetBookableItemsResponse.class, listener, errorListener);
        this.sessionTypeId = sessionTypeId;
        this.staff = staff;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    protected Object getParameters() {
        // Both a null staff list and an empty one yield an empty staffIds list, never a null, so
        // the service gets the same body in either case.
        List<Long> staffIds = new ArrayList<>();
        if (staff != null) {
            for (Staff member : staff) {
                staffIds.add(member.getId());
            }
        }
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("sessionTypeId", sessionTypeId);
        parameters.put("staffIds", staffIds);
        // format returns null for a null date instead of throwing, so a missing bound reaches the
        // body as null.
        parameters.put("startDate", SessionTimesRequest.format(startDate));
        parameters.put("endDate", SessionTimesRequest.format(endDate));
        return parameters;
    }
}
