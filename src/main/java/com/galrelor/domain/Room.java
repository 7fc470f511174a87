package com.galrelor.domain;

/**
 * The room (site resource) a class takes place in.
 */
public class Room {

    private int id;
    private String name;

    public Room(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
