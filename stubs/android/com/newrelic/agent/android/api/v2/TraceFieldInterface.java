/* Stand-in for NewRelic's agent (not served): the interface it adds to traced classes. */
package com.newrelic.agent.android.api.v2;

import com.newrelic.agent.android.tracing.Trace;

/**
 * Stand-in for NewRelic's agent (not served): the interface its agent adds to traced classes,
 * which the agent hands the trace the class runs under.
 */
public interface TraceFieldInterface {

    void _nr_setTrace(Trace trace);
}
