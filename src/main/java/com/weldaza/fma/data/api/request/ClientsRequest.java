package com.weldaza.fma.data.api.request;

import com.android.volley.Response;
import com.weldaza.fma.data.api.requests.FmaRequest;
import com.weldaza.fma.model.GetClientsResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the signed-in user's client at the gym (the user comes from the session token).
 * refresh asks for fresh data rather than a cached copy; checkForEngageUserConvert asks the
 * service to check whether the user's legacy account still needs converting.
 */
public class ClientsRequest extends FmaRequest<GetClientsResponse> {

    private final boolean refresh;
    private final boolean checkForEngageUserConvert;

    public ClientsRequest(Response.ErrorListener errorListener, Response.Listener<GetClientsResponse> listener,
                          boolean refresh, boolean checkForEngageUserConvert) {
        super("GetClients", GetClientsResponse.class, listener, errorListener);
        this.refresh = refresh;
        this.checkForEngageUserConvert = checkForEngageUserConvert;
    }

    @Override
    protected Object getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("refresh", refresh);
        parameters.put("checkForEngageUserConvert", checkForEngageUserConvert);
        return parameters;
    }
}
