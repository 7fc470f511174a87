/*
 * Builds the Init call to the studio app service at the given base URL and sends the app's API
 * user as its one parameter. The answer is decoded as InitResponse for the listeners handed to the
 * base request.
 */
package com.weldaza.fma.data.remote.tasks;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.api.requests.FmaRequest;
import com.weldaza.fma.model.InitResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the studio app service for the gyms this app (its API user) offers.
 */
public class InitTask extends FmaRequest<InitResponse> {

    public InitTask(String baseUrl, Response.Listener<InitResponse> listener, Response.ErrorListener errorListener) {
        super(baseUrl, "Init", InitResponse.class, listener, errorListener);
    }

    @Override
    protected Object getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        // Read from the application constant on each call, whereas UserCheckTask takes its API
        // user as a constructor argument.
        parameters.put("apiUser", Application.API_USER);
        return parameters;
    }
}
