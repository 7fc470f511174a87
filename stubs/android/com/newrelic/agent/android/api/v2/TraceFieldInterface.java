package com.newrelic.agent.android.api.v2;

/**
 * Stand-in for NewRelic's agent (not served): the interface its agent adds to traced classes.
 * It declares nothing the app calls.
 */
public interface TraceFieldInterface {
}
