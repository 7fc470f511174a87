package com.weldaza.fma.model;

import java.util.List;

/**
 * The studio app service's answer to the app start: the gyms this app offers and what that means
 * for the start.
 */
public class InitResponse {

    /**
     * How many gyms the app offers, or that its API user is disabled.
     */
    public enum Status {
        HAS_EXACTLY_A_GYM,
        HAS_MANY_GYMS,
        NO_GYMS_AVAILABLE,
        API_USER_DISABLED
    }

    private Status status;
    private List<Gym> gyms;

    public InitResponse() {
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public List<Gym> getGyms() {
        return gyms;
    }
}
