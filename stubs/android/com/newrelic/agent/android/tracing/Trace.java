/* Stand-in for NewRelic's agent (not served): its trace type. */
package com.newrelic.agent.android.tracing;

/**
 * Stand-in for NewRelic's agent (not served): its trace type, imported by instrumented classes.
 */
public class Trace {
}
