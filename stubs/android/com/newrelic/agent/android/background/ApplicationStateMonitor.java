/* Stand-in for NewRelic's agent (not served): its application state monitor. */
package com.newrelic.agent.android.background;

/**
 * Stand-in for NewRelic's agent (not served): counts started screens, as its agent does to tell
 * when the app goes to the background.
 */
public class ApplicationStateMonitor {

    private static final ApplicationStateMonitor instance = new ApplicationStateMonitor();

    private int started;

    public static ApplicationStateMonitor getInstance() {
        return instance;
    }

    public synchronized void activityStarted() {
        started++;
    }

    public synchronized void activityStopped() {
        started = Math.max(0, started - 1);
    }
}
