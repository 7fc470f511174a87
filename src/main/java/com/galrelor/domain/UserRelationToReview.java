package com.galrelor.domain;

/**
 * How the signed-in user relates to a rating, as the rating service reports it.
 */
public class UserRelationToReview {
}
