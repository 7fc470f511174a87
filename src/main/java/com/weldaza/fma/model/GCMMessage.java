package com.weldaza.fma.model;

import java.util.Date;

/**
 * A push message the studio sent to the user, as listed in the notifications inbox.
 */
public class GCMMessage {

    private Date dateCreated;
    private String location;
    private String text;

    public Date getDateCreated() {
        return dateCreated;
    }

    public String getLocation() {
        return location;
    }

    public String getText() {
        return text;
    }
}
