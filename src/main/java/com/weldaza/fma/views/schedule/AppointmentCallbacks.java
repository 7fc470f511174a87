package com.weldaza.fma.views.schedule;

import java.util.Map;

/**
 * Callbacks of the screens that keep objects (such as their presenter with its requests in
 * flight) across their re-creation.
 */
public final class AppointmentCallbacks {

    private AppointmentCallbacks() {
    }

    /**
     * A screen that hands over what it keeps, by name, and takes it back.
     */
    public interface AppointmentListener {

        Map<String, Object> saveState();

        void restoreState(Map<String, Object> state);
    }
}
