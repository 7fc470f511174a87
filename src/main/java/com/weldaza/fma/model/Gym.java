package com.weldaza.fma.model;

/**
 * One gym (studio) offered by this app; its id selects the gym for the studio app service.
 */
public class Gym {

    private String id;

    public String getId() {
        return id;
    }
}
