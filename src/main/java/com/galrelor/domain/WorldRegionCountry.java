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

    /**
     * The label of the country in a picker: its name.
     */
    @Override
    public String toString() {
        return name;
    }
}
