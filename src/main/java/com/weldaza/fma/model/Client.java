package com.weldaza.fma.model;

/**
 * The signed-in user's client record at the studio.
 */
public class Client {

    private Integer id;

    public Integer getId() {
        return id;
    }
}
