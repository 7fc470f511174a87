package com.weldaza.fma.model;

/**
 * A resource of the studio site, such as the room a class is held in.
 */
public class Resource {

    private Integer id;
    private String name;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
