package com.galrelor.domain;

/**
 * A country of the country picker.
 */
public class WorldRegionCountry {

    private int id;
    private String code;
    private String name;

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
