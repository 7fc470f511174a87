package com.galrelor.domain;

/**
 * A rating the user gave a visit.
 */
public class Rating {

    private long id;
    private long visitId;

    public long getId() {
        return id;
    }

    public long getVisitId() {
        return visitId;
    }
}
