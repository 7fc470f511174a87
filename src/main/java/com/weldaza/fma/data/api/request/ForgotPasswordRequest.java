/*
 * Sends one value for the password reset, whether it is a username or an e-mail address, and
 * passes the parsed base response to the listener.
 */
package com.weldaza.fma.data.api.request;

import com.android.volley.Response;
import com.weldaza.fma.data.api.requests.FmaRequest;
import com.weldaza.fma.model.BaseMindBodyResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the gym's legacy account system to send a password reset to a username or e-mail
 * address.
 */
public class ForgotPasswordRequest extends FmaRequest<BaseMindBodyResponse> {

    private final String usernameOrEmail;

    public ForgotPasswordRequest(String usernameOrEmail, Response.ErrorListener errorListener,
                                 Response.Listener<BaseMindBodyResponse> listener) {
        super("ForgotPassword", BaseMindBodyResponse.class, listener, errorListener);
        this.usernameOrEmail = usernameOrEmail;
    }

    @Override
    protected Object getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        // A username and an e-mail address both go under this one key.
        parameters.put("username", usernameOrEmail);
        return parameters;
    }
}
