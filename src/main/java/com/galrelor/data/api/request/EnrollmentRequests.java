/*
 * Fetches the enrollments of one site through the shared ApiRequestManager and passes the parsed
 * array to the listener. They are filtered by activity, sync id, staff, component ids, a
 * cancellation value and a date range.
 */
package com.galrelor.data.api.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.galrelor.android.util.api.request.ApiRequest;
import com.galrelor.converters.ApiUrls;
import com.galrelor.domain.Enrollment;

import java.util.Calendar;

public class EnrollmentRequests {

    private ApiRequestManager api;

    public EnrollmentRequests(ApiRequestManager api) {
        this.api = api;
    }

    public ApiRequest<Enrollment[]> getEnrollments(String siteId, Integer activityId, Calendar startDate,
                                                   Calendar endDate, int[] staffIds, Integer syncId, Integer[] componentIds, Integer isCancelled,
                                                   Response.Listener<Enrollment[]> listener, Response.ErrorListener errorListener) {
        // A missing user yields client id 0 instead of an exception, so enrollments can be listed
        // while signed out.
        int clientId = ApiRequestManager.getUser() != null ? ApiRequestManager.getUser().getId() : 0;
        return api.sendRequest(Request.Method.GET,
                ApiUrls.getEnrollmentsUrl(activityId, syncId, staffIds, componentIds, isCancelled, startDate, endDate, clientId),
                Enrollment[].class, ApiUrls.getSiteHeaders(siteId), listener, errorListener);
    }
}
