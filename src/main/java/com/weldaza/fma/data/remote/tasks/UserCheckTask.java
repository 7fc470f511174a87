package com.weldaza.fma.data.remote.tasks;

import com.android.volley.Response;
import com.weldaza.fma.data.api.requests.FmaRequest;
import com.weldaza.fma.model.CheckUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the studio app service whether this app's API user is enabled and whether the app's
 * version is deprecated or obsolete.
 */
public class UserCheckTask extends FmaRequest<CheckUser> {

    private final String version;
    private final String apiUser;

    public UserCheckTask(String baseUrl, String version, String apiUser, Response.Listener<CheckUser> listener,
                         Response.ErrorListener errorListener) {
        super(baseUrl, "CheckUser", CheckUser.class, listener, errorListener);
        this.version = version;
        this.apiUser = apiUser;
    }

    @Override
    protected Object getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("version", version);
        parameters.put("apiUser", apiUser);
        return parameters;
    }
}
