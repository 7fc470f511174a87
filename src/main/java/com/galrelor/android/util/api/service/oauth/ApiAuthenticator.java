package com.galrelor.android.util.api.service.oauth;

import com.android.volley.Response;
import com.galrelor.contracts.interfaces.TaskCallback;

/**
 * Hands out a valid access token, refreshing it when it has expired.
 */
public interface ApiAuthenticator {

    void refreshAuthToken(Response.Listener<AuthToken> tokenListener, Response.ErrorListener errorListener);

    boolean isTokenRefreshing();

    void addTokenCallback(TaskCallback callback);
}
