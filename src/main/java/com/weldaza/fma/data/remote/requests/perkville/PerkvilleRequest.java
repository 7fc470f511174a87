package com.weldaza.fma.data.remote.requests.perkville;

import com.android.volley.Request;
import com.android.volley.Response;
import com.galrelor.android.util.api.request.ApiRequest;
import com.galrelor.data.api.request.ApiRequestManager;
import com.weldaza.fma.config.AppConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * A call to the rewards (Perkville) service, which is not one of the studio's servers: a GET or a
 * POST with a JSON body to a path under AppConfig.REWARDS_URL, carrying the app's API key (header
 * X-Api-Key, when the call takes one) and the user's access token (bearer header, when there is
 * one). The JSON reply is parsed into the response class. Business errors come back in the reply
 * (success false with error codes); the error listener hears of failed calls.
 */
public abstract class PerkvilleRequest<T> {

    private final int method;
    private final String path;
    private final String apiKey;
    private final String token;
    private final Class<T> responseType;
    private final Response.Listener<T> listener;
    private final Response.ErrorListener errorListener;
    private ApiRequest<T> request;
    private boolean cancelled;

    /**
     * @param method Request.Method.GET or POST
     * @param path   the path below the service's base URL
     * @param apiKey the app's key, or null for calls that name the client instead
     */
    protected PerkvilleRequest(int method, String path, String apiKey, String token, Class<T> responseType,
                               Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this.method = method;
        this.path = path;
        this.apiKey = apiKey;
        this.token = token;
        this.responseType = responseType;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /**
     * The body of a POST, sent as JSON; null sends an empty object.
     */
    protected Object getBody() {
        return null;
    }

    public void execute() {
        cancelled = false;
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        if (apiKey != null) {
            headers.put("X-Api-Key", apiKey);
        }
        if (token != null && !token.isEmpty()) {
            headers.put("Authorization", "Bearer " + token);
        }
        String body = null;
        if (method == Request.Method.POST) {
            Object content = getBody();
            body = ApiRequestManager.getInstance().getGson().toJson(content == null ? new HashMap<String, Object>() : content);
        }
        request = new ApiRequest<>(method, AppConfig.REWARDS_URL + path, responseType, headers, body,
                response -> {
                    if (!cancelled && listener != null) {
                        listener.onResponse(response);
                    }
                },
                error -> {
                    if (!cancelled && errorListener != null) {
                        errorListener.onErrorResponse(error);
                    }
                });
        request.setShouldCache(false);
        ApiRequestManager.getInstance().getRequestQueue().add(request);
    }

    public void cancel() {
        cancelled = true;
        if (request != null) {
            request.cancel();
        }
    }
}
