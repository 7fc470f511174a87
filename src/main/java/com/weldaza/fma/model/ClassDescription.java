package com.weldaza.fma.model;

/**
 * What a class or enrollment is: its name, description (HTML) and prerequisites.
 */
public class ClassDescription {

    private Integer id;
    private String name;
    private String description;
    private String prereq;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPrereq() {
        return prereq;
    }
}
