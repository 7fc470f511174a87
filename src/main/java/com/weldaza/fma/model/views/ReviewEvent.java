package com.weldaza.fma.model.views;

/**
 * A push invitation to rate a finished class or appointment: the visit's kind and id, the user
 * it is meant for and the gym's master location. It travels as JSON in the launch extras.
 */
public class ReviewEvent {

    /**
     * The kind of visit to review.
     */
    public enum ReviewEventType {
        CLASS,
        APPOINTMENT
    }

    private ReviewEventType type;
    private int eventId;
    private int userId;
    private int masterLocationId;

    public ReviewEventType getType() {
        return type;
    }

    /**
     * The class id or appointment id, depending on the type.
     */
    public int getEventId() {
        return eventId;
    }

    public int getUserId() {
        return userId;
    }

    public int getMasterLocationId() {
        return masterLocationId;
    }
}
