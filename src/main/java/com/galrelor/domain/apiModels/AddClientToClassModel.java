package com.galrelor.domain.apiModels;

/**
 * Body of a class booking or waitlist request: the class to add the client to.
 */
public class AddClientToClassModel {

    private long classId;

    public AddClientToClassModel(long classId) {
        this.classId = classId;
    }
}
