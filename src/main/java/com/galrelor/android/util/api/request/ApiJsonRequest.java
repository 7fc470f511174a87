/*
 * Volley request base that keeps its own header map and turns the raw reply into a T.
 * parseNetworkResponse decodes the body as UTF-8, then skips it, accepts it empty or parses it
 * with a shared Gson. deliverResponse hands the result to the listener. ApiRequest and
 * MultipartApiRequest build on it by supplying a body and its content type.
 */
package com.galrelor.android.util.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A Volley request whose reply is JSON parsed with Gson into the response class. Void as the
 * response class ignores the body. Headers can be added until the request is queued.
 */
public abstract class ApiJsonRequest<T> extends Request<T> {

    protected static final Gson gson = new Gson();

    private final Class<T> responseType;
    /**
     * Filled by copying the constructor argument, so addHeader changes only this request's map,
     * never the caller's.
     */
    private final Map<String, String> headers = new HashMap<>();
    private final Response.Listener<T> listener;
    /**
     * False by default, so an empty or whitespace-only body is a ParseError rather than a null
     * success.
     */
    private boolean allowEmptyResponse;

    public ApiJsonRequest(int method, String url, Class<T> responseType, Map<String, String> headers,
                          Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.responseType = responseType;
        this.listener = listener;
        if (headers != null) {
            this.headers.putAll(headers);
        }
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    public void setAllowEmptyResponse(boolean allowEmptyResponse) {
        this.allowEmptyResponse = allowEmptyResponse;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String json = response.data == null ? "" : new String(response.data, StandardCharsets.UTF_8);
        // A null or Void response type reports success with a null result, whatever the body
        // holds.
        if (responseType == null || responseType == Void.class) {
            return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
        }
        // Trimmed so that a body of only spaces or line breaks counts as empty.
        if (json.trim().isEmpty()) {
            return allowEmptyResponse ? Response.success(null, HttpHeaderParser.parseCacheHeaders(response))
                    : Response.error(new ParseError(response));
        }
        try {
            return Response.success(gson.fromJson(json, responseType), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
