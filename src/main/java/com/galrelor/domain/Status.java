package com.galrelor.domain;

/**
 * The client's booking status for a class: an id and its text (e.g. 1 "Bookable", 2 "Booked").
 */
public class Status {

    private int id;
    private String status;

    public Status() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
