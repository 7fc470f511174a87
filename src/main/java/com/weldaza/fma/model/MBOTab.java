package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * One tab of the schedule, by the name the gym gives it (see AppSession.getMboTabs).
 */
public class MBOTab implements Serializable {

    private final String name;

    public MBOTab(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
