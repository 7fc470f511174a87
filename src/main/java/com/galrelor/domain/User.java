/*
 * Holds the account as a plain bean with two constructors. Only password and country have setters,
 * and every other field is read through its getter. No constructor or setter here sets
 * exchangeUser.
 */
package com.galrelor.domain;

/**
 * The signed-in account. Kept as JSON in the preferences and sent as JSON when an account is
 * created or its profile saved.
 */
public class User {

    private int id;
    private String username;
    /**
     * Has no getter in this class; only the full constructor and setPassword fill it.
     */
    private String password;
    private String firstName;
    private String lastName;
    private String address;
    private String city;
    private String state;
    private String postalCode;
    private String gender;
    private String country;
    private String phone;
    private String birthDate;
    private boolean verified;
    private boolean marketingOptIn;
    /**
     * Not among the full constructor's parameters, so it stays false after either constructor.
     */
    private boolean exchangeUser;
    private String profileImageUrl;

    /**
     * Leaves every field at its default: 0 for id, false for the flags and null for the strings.
     */
    public User() {
    }

    /**
     * Thirteen of the parameters are Strings and most sit next to each other, so swapping two of
     * them still compiles; callers must keep this exact order.
     */
    public User(int id, String username, String password, String firstName, String lastName, String address,
                String city, String state, String postalCode, String gender, String country, String phone,
                String birthDate, boolean verified, boolean marketingOptIn, String profileImageUrl) {
        this.id = id;
        this.username = username;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.address = address;
        this.city = city;
        this.state = state;
        this.postalCode = postalCode;
        this.gender = gender;
        this.country = country;
        this.phone = phone;
        this.birthDate = birthDate;
        this.verified = verified;
        this.marketingOptIn = marketingOptIn;
        this.profileImageUrl = profileImageUrl;
    }

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getAddress() {
        return address;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * The birth date as yyyy-MM-dd, or null.
     */
    public String getBirthDate() {
        return birthDate;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Treats a null name part as empty and always puts one space between the parts. For example,
     * first "Ann" with last null gives "Ann ", and both null give " ".
     */
    public String getFullName() {
        return (firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName);
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getGender() {
        return gender;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isMarketingOptIn() {
        return marketingOptIn;
    }

    public boolean isExchangeUser() {
        return exchangeUser;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }
}
