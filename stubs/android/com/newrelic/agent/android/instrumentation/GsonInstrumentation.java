/* Stand-in for NewRelic's agent (not served): its Gson instrumentation. */
package com.newrelic.agent.android.instrumentation;

import com.google.gson.Gson;

/**
 * Stand-in for NewRelic's agent (not served): its Gson instrumentation hands on to Gson.
 */
public final class GsonInstrumentation {

    private GsonInstrumentation() {
    }

    public static String toJson(Gson gson, Object src) {
        return gson.toJson(src);
    }
}
