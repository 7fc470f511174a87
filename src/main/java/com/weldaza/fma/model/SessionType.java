package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A kind of appointment the studio offers (its session type): its name, its program and how long
 * it lasts by default.
 */
public class SessionType implements Serializable {

    private Integer id;
    private String name;
    private Integer programID;
    private String programName;
    private Integer defaultTimeLength;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getProgramID() {
        return programID;
    }

    public String getProgramName() {
        return programName;
    }

    /**
     * The length in minutes, or null when the studio sets none.
     */
    public Integer getDefaultTimeLength() {
        return defaultTimeLength;
    }
}
