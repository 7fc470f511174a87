/*
 * Holds the client's profile as a mutable bean: names, email and opt-in, gender, postal address,
 * three phones, birth date, referral, emergency contact, home location, liability release, stored
 * card, photo address and the studio's messages. Most fields come as a getter and setter pair.
 * photoURL and messages have only getters, so nothing in this class lets callers change them.
 */
package com.weldaza.fma.model;

import java.util.Date;
import java.util.List;

/**
 * The signed-in user's client record at the studio.
 */
public class Client {

    /**
     * Boxed Integer, so a missing id is null rather than zero. Unboxing it without a check throws.
     */
    private Integer id;
    private String firstName;
    private String middleName;
    private String lastName;
    private String email;
    /**
     * Kept as free text rather than a boolean; the class puts no rule on its values.
     */
    private String emailOptIn;
    private String gender;
    private String addressLine1;
    private String city;
    private String state;
    private String postalCode;
    private String country;
    private String mobilePhone;
    private String homePhone;
    private String workPhone;
    /**
     * A mutable Date kept by reference. The setter stores the caller's object without copying it.
     */
    private Date birthDate;
    private String referredBy;
    private String emergencyContactInfoName;
    private String emergencyContactInfoRelationship;
    private String emergencyContactInfoPhone;
    /**
     * The same Location model that appointments and classes use, held by reference.
     */
    private Location homeLocation;
    /**
     * Boxed Boolean, so null, meaning not stated, is distinct from false.
     */
    private Boolean liabilityRelease;
    private ClientCreditCard clientCreditCard;
    private String photoURL;
    /** What the studio says about a client it did not save (the fields it lacks, ...). */
    private List<String> messages;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmailOptIn() {
        return emailOptIn;
    }

    public void setEmailOptIn(String emailOptIn) {
        this.emailOptIn = emailOptIn;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public void setWorkPhone(String workPhone) {
        this.workPhone = workPhone;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public String getReferredBy() {
        return referredBy;
    }

    public void setReferredBy(String referredBy) {
        this.referredBy = referredBy;
    }

    public String getEmergencyContactInfoName() {
        return emergencyContactInfoName;
    }

    public void setEmergencyContactInfoName(String emergencyContactInfoName) {
        this.emergencyContactInfoName = emergencyContactInfoName;
    }

    public String getEmergencyContactInfoRelationship() {
        return emergencyContactInfoRelationship;
    }

    public void setEmergencyContactInfoRelationship(String emergencyContactInfoRelationship) {
        this.emergencyContactInfoRelationship = emergencyContactInfoRelationship;
    }

    public String getEmergencyContactInfoPhone() {
        return emergencyContactInfoPhone;
    }

    public void setEmergencyContactInfoPhone(String emergencyContactInfoPhone) {
        this.emergencyContactInfoPhone = emergencyContactInfoPhone;
    }

    public Location getHomeLocation() {
        return homeLocation;
    }

    public void setHomeLocation(Location homeLocation) {
        this.homeLocation = homeLocation;
    }

    /**
     * Can return null. Auto-unboxing it straight into a boolean throws, so check for null first.
     */
    public Boolean getLiabilityRelease() {
        return liabilityRelease;
    }

    public void setLiabilityRelease(Boolean liabilityRelease) {
        this.liabilityRelease = liabilityRelease;
    }

    /**
     * The address of the client's photo at the studio; may be missing.
     */
    public String getPhotoURL() {
        // Can be null. Callers must handle its absence before loading it, for example before
        // handing it to PhotoLoader.
        return photoURL;
    }

    public ClientCreditCard getClientCreditCard() {
        return clientCreditCard;
    }

    /**
     * Replaces the whole card object rather than merging its fields.
     */
    public void setClientCreditCard(ClientCreditCard clientCreditCard) {
        this.clientCreditCard = clientCreditCard;
    }

    /**
     * Returns the stored list itself, so changes made by the caller change this client. It is null
     * when no messages were set.
     */
    public List<String> getMessages() {
        return messages;
    }
}
