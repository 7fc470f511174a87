/*
 * Keeps a billing address in settable fields. getStreet hands back an empty array instead of null,
 * so callers can loop over the street lines without a check.
 */
package com.galrelor.android.api.sales.model.payments;

/**
 * A billing address; the street may take several lines.
 */
public class Address {

    private String[] street;
    private String city;
    private String postalCode;
    private String stateCode;
    private String countryCode;

    public String[] getStreet() {
        return street == null ? new String[0] : street;
    }

    /**
     * setStreet("1 Main St", "Suite 2") stores two lines, and setStreet() stores an empty array.
     * An array passed directly is kept itself, not copied, so later changes to it show here.
     */
    public void setStreet(String... street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getStateCode() {
        return stateCode;
    }

    public void setStateCode(String stateCode) {
        this.stateCode = stateCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
