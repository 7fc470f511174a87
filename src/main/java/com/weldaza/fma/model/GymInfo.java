package com.weldaza.fma.model;

/**
 * The selected gym's details: its contact block (title and studio site id), its master location
 * and its settings.
 */
public class GymInfo {

    private String name;
    private Contact contact;
    private int masterLocationId;
    private GymSettings settings;
    private GymLiveEdit liveEdit;

    public String getName() {
        return name;
    }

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

    /**
     * The web checkout of the schedule ("live edit"); null when the gym has none.
     */
    public GymLiveEdit getLiveEdit() {
        return liveEdit;
    }
}
