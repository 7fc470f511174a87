/*
 * A plain holder for one studio address. ClientDataService.saveLocations groups instances by
 * getSiteId, and getSiteLocation then looks one up by getId within that site's list.
 */
package com.galrelor.domain;

/**
 * A location (studio address) of a site. Sites are cached by ClientDataService under the site id
 * each location carries.
 */
public class Location {

    /**
     * Compared with == only among locations of the same siteId; getSiteLocation returns the first
     * match.
     */
    private int id;
    /**
     * This is the cache key. saveLocations replaces a site's whole stored list, so saving one
     * location of a site drops the other locations stored for it.
     */
    private int siteId;
    private String name;
    private String address;
    private String city;
    private String stateProvCode;
    private String postalCode;
    private double latitude;
    private double longitude;
    private boolean exchangeApproved;

    /**
     * Every field starts at zero, null or false until its setter runs.
     */
    public Location() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSiteId() {
        return siteId;
    }

    public void setSiteId(int siteId) {
        this.siteId = siteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setStateProvCode(String stateProvCode) {
        this.stateProvCode = stateProvCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Whether the location takes exchange (partner network) cards.
     */
    public boolean isExchangeApproved() {
        return exchangeApproved;
    }
}
