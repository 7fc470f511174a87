package com.galrelor.domain.apiModels;

/**
 * Body of a review of a visit.
 */
public class VisitReview {
}
