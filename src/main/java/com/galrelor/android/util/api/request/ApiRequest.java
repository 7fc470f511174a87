/*
 * Adds a fixed body to ApiJsonRequest: the string given to the constructor is sent unchanged and
 * always labelled application/json, and the shorter constructor sends none.
 */
package com.galrelor.android.util.api.request;

import com.android.volley.Response;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A JSON request with an optional body: JSON text, or a plain string such as an e-mail address.
 */
public class ApiRequest<T> extends ApiJsonRequest<T> {

    private final String body;

    public ApiRequest(int method, String url, Class<T> responseType, Map<String, String> headers,
                      String body, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, responseType, headers, listener, errorListener);
        this.body = body;
    }

    public ApiRequest(int method, String url, Class<T> responseType, Map<String, String> headers,
                      Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(method, url, responseType, headers, null, listener, errorListener);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null body returns null, which Volley takes as no request body; otherwise the text is
        // encoded as UTF-8 to match the charset declared in getBodyContentType.
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }
}
