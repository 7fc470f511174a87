package com.weldaza.fma.model;

/**
 * A program of the studio (a kind of service: group classes, private sessions, ...).
 */
public class Program {

    private int id;
    private String name;

    public int getId() {
        return id;
    }
}
