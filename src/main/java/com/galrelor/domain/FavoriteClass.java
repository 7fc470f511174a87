package com.galrelor.domain;

/**
 * A class instance as listed by the classes service (a schedule or "same class type" list).
 */
public class FavoriteClass extends ClassTypeObject {

    private boolean crossRegional;

    public FavoriteClass() {
    }

    /**
     * True for a class at another site of the region, whose listing cannot tell whether the
     * client has to pay for it (see ClassRequests.getClassPaymentStatus).
     */
    public boolean isCrossRegional() {
        return crossRegional;
    }
}
