package com.weldaza.fma.data.api.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.galrelor.android.util.api.request.ApiRequest;
import com.galrelor.data.api.request.ApiRequestManager;
import com.galrelor.data.session.SessionManager;
import com.weldaza.fma.Application;
import com.weldaza.fma.config.AppConfig;
import com.weldaza.fma.session.AppSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A call to the studio app service: the action's parameters go as a JSON body in a POST to the
 * service's base URL plus the action name, and the JSON reply is parsed into the response class.
 * It carries the selected gym, and the session token when there is one (refreshed first when it
 * has expired).
 */
public abstract class FmaRequest<T> {

    private final String baseUrl;
    private final String action;
    private final Class<T> responseType;
    private final Response.Listener<T> listener;
    private final Response.ErrorListener errorListener;
    private ApiRequest<T> request;
    private boolean cancelled;

    protected FmaRequest(String action, Class<T> responseType, Response.Listener<T> listener,
                         Response.ErrorListener errorListener) {
        this(AppConfig.BASE_URL, action, responseType, listener, errorListener);
    }

    protected FmaRequest(String baseUrl, String action, Class<T> responseType, Response.Listener<T> listener,
                         Response.ErrorListener errorListener) {
        this.baseUrl = baseUrl;
        this.action = action;
        this.responseType = responseType;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /**
     * The action's parameters, sent as JSON. Null sends an empty object.
     */
    protected Object getParameters() {
        return null;
    }

    /**
     * The session client and a window of dates, the parameters the calls over a client's dates
     * share. ISO 8601 with the device's UTC offset, so the window means the same instants on the
     * server.
     */
    protected static Map<String, Object> clientWindow(Date startDate, Date endDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("clientId", AppSession.getInstance(Application.getInstance()).getClientId());
        parameters.put("startDate", format.format(startDate));
        parameters.put("endDate", format.format(endDate));
        return parameters;
    }

    public void execute() {
        cancelled = false;
        ApiRequestManager manager = ApiRequestManager.getInstance();
        Object parameters = getParameters();
        String body = manager.getGson().toJson(parameters == null ? new HashMap<String, Object>() : parameters);
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        String gymId = AppSession.getInstance(Application.getInstance()).getGymId();
        if (gymId != null) {
            headers.put("GymId", gymId);
        }
        request = new ApiRequest<>(Request.Method.POST, baseUrl + action, responseType, headers, body,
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
        request.setTag(ApiRequestManager.getCurrentActivity());
        if (SessionManager.getToken() != null) {
            manager.authorizeAndSend(request, Application.getAppContext());
        } else {
            manager.getRequestQueue().add(request);
        }
    }

    public void load() {
        execute();
    }

    public void cancel() {
        cancelled = true;
        if (request != null) {
            request.cancel();
        }
    }
}
