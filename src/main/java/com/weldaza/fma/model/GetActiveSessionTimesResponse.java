package com.weldaza.fma.model;

import java.util.List;

/**
 * The times at which sessions of a session type may start (GetActiveSessionTimes).
 */
public class GetActiveSessionTimesResponse extends BaseMindBodyResponse {

    private List<Time> times;

    public List<Time> getTimes() {
        return times;
    }
}
