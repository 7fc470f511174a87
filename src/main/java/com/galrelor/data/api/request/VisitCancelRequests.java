/*
 * Fetches the cancel status of one visit of the signed-in user and returns the parsed model to the
 * listener.
 */
package com.galrelor.data.api.request;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.galrelor.android.util.api.request.ApiJsonRequest;
import com.galrelor.converters.ApiUrls;
import com.galrelor.data.session.SessionManager;
import com.galrelor.domain.apiModels.VisitCancelModel;

public class VisitCancelRequests {
    private Context context = Application.getInstance();
    private ApiRequestManager api;

    public VisitCancelRequests(ApiRequestManager api) {
        this.api = api;
    }

    public ApiJsonRequest<VisitCancelModel> getCancelStatus(String siteId, long visitId, Response.Listener<VisitCancelModel> listener,
                                      Response.ErrorListener errorListener) {
        // The user id comes from SessionManager rather than ApiRequestManager, and it is read
        // without a null check, so a user must be signed in.
        int userId = SessionManager.getUser().getId();
        return api.sendRequest(Request.Method.GET, ApiUrls.getCancelVisitUrl(userId, visitId), VisitCancelModel.class,
                ApiUrls.getSiteHeaders(siteId), listener, errorListener);
    }
}
