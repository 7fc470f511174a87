/*
 * Plain data for one gym location, read through getters; only the id can be set. It implements
 * Serializable, so it can travel in a Bundle or Intent extra.
 */
package com.weldaza.fma.model;

/**
 * A location of the gym, as the studio app service lists it.
 */
public class Location implements java.io.Serializable {

    /**
     * Boxed, so it may be null when unset, unlike siteId, which defaults to 0.
     */
    private Integer id;
    private String name;
    private String address;
    private String address2;
    private int siteId;
    private String city;
    private String stateProvCode;
    private String postalCode;
    /**
     * Coordinates are primitives, so a missing value reads as 0.0 rather than null.
     */
    private double latitude;
    private double longitude;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getAddress2() {
        return address2;
    }

    /**
     * The studio site the location belongs to.
     */
    public int getSiteId() {
        return siteId;
    }

    public String getCity() {
        return city;
    }

    public String getStateProvCode() {
        return stateProvCode;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
