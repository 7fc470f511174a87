package com.weldaza.fma.model;

/**
 * One gym (studio) offered by this app; its id selects the gym for the studio app service.
 */
public class Gym {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
