package com.galrelor.domain.apiModels;

/**
 * Body of a review of a visit: the visit, the stars (1 to 5) and the review text, if any.
 */
public class VisitReview {

    private final long visitId;
    private final int rating;
    private final String review;

    public VisitReview(long visitId, int rating, String review) {
        this.visitId = visitId;
        this.rating = rating;
        this.review = review;
    }
}
