package com.weldaza.fma.errors;

import com.android.volley.VolleyError;

/**
 * A failed conversion of a legacy account; the server's error, if any, is the cause.
 */
public class ConversionException extends Exception {

    public ConversionException(VolleyError error) {
        super(error);
    }
}
