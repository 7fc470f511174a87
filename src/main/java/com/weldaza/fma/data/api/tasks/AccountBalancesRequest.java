/*
 * Asks GetClientAccountBalances for the client signed into the app session. It takes no arguments
 * of its own and supplies only the clientId parameter, leaving headers, JSON and sending to
 * FmaRequest.execute.
 */
package com.weldaza.fma.data.api.tasks;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.api.requests.FmaRequest;
import com.weldaza.fma.model.GetClientAccountBalancesResponse;
import com.weldaza.fma.session.AppSession;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the account balance of the session's client.
 */
public class AccountBalancesRequest extends FmaRequest<GetClientAccountBalancesResponse> {

    public AccountBalancesRequest(Response.ErrorListener errorListener,
                                  Response.Listener<GetClientAccountBalancesResponse> listener) {
        super("GetClientAccountBalances", GetClientAccountBalancesResponse.class, listener, errorListener);
    }

    @Override
    protected Object getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        // The session is read when execute builds the body, so the balance is for whichever client
        // is in the session at send time.
        parameters.put("clientId", AppSession.getInstance(Application.getInstance()).getClientId());
        return parameters;
    }
}
