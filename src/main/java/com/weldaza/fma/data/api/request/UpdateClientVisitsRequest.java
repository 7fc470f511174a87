/*
 * Builds the body of an UpdateClientVisits call for FmaRequest to send. The client comes from the
 * app session when the body is built, and the visit comes from the constructor. signedIn is always
 * true, so this request can only mark a visit as signed in, never clear that mark.
 */
package com.weldaza.fma.data.api.request;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.api.requests.FmaRequest;
import com.weldaza.fma.model.UpdateClientVisitsResponse;
import com.weldaza.fma.session.AppSession;

import java.util.HashMap;
import java.util.Map;

/**
 * Checks the session client in to one of their visits (UpdateClientVisits with signedIn).
 */
public class UpdateClientVisitsRequest extends FmaRequest<UpdateClientVisitsResponse> {

    private final long visitId;

    public UpdateClientVisitsRequest(long visitId, Response.ErrorListener errorListener,
                                     Response.Listener<UpdateClientVisitsResponse> listener) {
        super("UpdateClientVisits", UpdateClientVisitsResponse.class, listener, errorListener);
        this.visitId = visitId;
    }

    @Override
    protected Object getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        // The client id is read when execute builds the body, not when the request is constructed,
        // so the request sends whichever client is in the session at that moment.
        parameters.put("clientId", AppSession.getInstance(Application.getInstance()).getClientId());
        parameters.put("visitId", visitId);
        parameters.put("signedIn", true);
        return parameters;
    }
}
