package com.weldaza.fma.errors;

import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.hardcorepilates.R;

/**
 * A failed sign-in or conversion of a legacy account; the server's error, if any, is the cause.
 * Its message is the one shown to the user: the invalid-login message when the server refused
 * the credentials (a 4xx answer), the generic error otherwise.
 */
public class ConversionException extends Exception {

    public ConversionException(VolleyError error) {
        super(Application.getInstance().getString(
                error != null && error.networkResponse != null && error.networkResponse.statusCode >= 400
                        && error.networkResponse.statusCode < 500
                        ? R.string.dialog_invalid_login_message : R.string.generic_error_message), error);
    }
}
