package com.weldaza.fma.model;

import java.util.Comparator;
import java.util.List;

/**
 * The client's visits (booked classes and appointments) in a date window.
 */
public class GetVisitsResponse {

    private boolean success;
    private List<Visit> visits;

    public boolean isSuccess() {
        return success;
    }

    public List<Visit> getVisits() {
        return visits;
    }

    /**
     * Orders visits by start time, earliest first; visits without a start time come last.
     */
    public static Comparator<Visit> getVisitComparatorByDate() {
        return (first, second) -> {
            if (first.getStartDateTime() == null) {
                return second.getStartDateTime() == null ? 0 : 1;
            }
            if (second.getStartDateTime() == null) {
                return -1;
            }
            return first.getStartDateTime().compareTo(second.getStartDateTime());
        };
    }
}
