package com.weldaza.fma.model;

/**
 * The selected gym's details: its contact block (title and studio site id), its master location
 * and its settings.
 */
public class GymInfo {

    private Contact contact;
    private int masterLocationId;
    private GymSettings settings;

    public Contact getContact() {
        return contact;
    }

    /**
     * The studio site id, taken from the contact block; null without one.
     */
    public String getSiteid() {
        return contact == null ? null : contact.getSiteid();
    }

    public int getMasterLocationId() {
        return masterLocationId;
    }

    public GymSettings getSettings() {
        return settings;
    }
}
