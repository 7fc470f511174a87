package com.weldaza.fma.data.api.requests.filters;

import com.weldaza.fma.model.Visit;

/**
 * Sorts visits by kind (class or appointment) and by booking state.
 */
public final class VisitFilter {

    private VisitFilter() {
    }

    /**
     * A visit to a class: it carries the class id.
     */
    public static boolean isClass(Visit visit) {
        return visit.getClassID() != null && visit.getClassID() != 0;
    }

    /**
     * A visit to an appointment: it carries the appointment id.
     */
    public static boolean isAppointment(Visit visit) {
        return visit.getAppointmentID() != null && visit.getAppointmentID() != 0;
    }

    /**
     * A plain cancellation; a late cancellation is told by isLateCancelled.
     */
    public static boolean isCancelled(Visit visit) {
        return visit.isCancelled();
    }

    public static boolean isLateCancelled(Visit visit) {
        return visit.isLateCancelled();
    }

    /**
     * A booking made from the waitlist that still waits for a place.
     */
    public static boolean isWaitlisted(Visit visit) {
        return visit.isWaitlisted();
    }
}
