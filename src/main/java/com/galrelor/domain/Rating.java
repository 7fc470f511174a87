package com.galrelor.domain;

/**
 * A rating the user gave a visit: the stars (1 to 5) and the review text, if any.
 */
public class Rating {

    private long id;
    private long visitId;
    private int rating;
    private String review;

    public long getId() {
        return id;
    }

    public long getVisitId() {
        return visitId;
    }

    public int getRating() {
        return rating;
    }

    public String getReview() {
        return review;
    }
}
