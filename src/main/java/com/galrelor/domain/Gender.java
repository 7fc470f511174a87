package com.galrelor.domain;

import com.weldaza.hardcorepilates.R;

/**
 * A client's gender, as the account service names it and as the app shows it.
 */
public enum Gender {
    FEMALE("Female", R.string.gender_female),
    MALE("Male", R.string.gender_male);

    private final String apiString;
    private final int displayResource;

    Gender(String apiString, int displayResource) {
        this.apiString = apiString;
        this.displayResource = displayResource;
    }

    /**
     * The name the service uses ("Female", "Male").
     */
    public String getApiString() {
        return apiString;
    }

    /**
     * The string resource of the name shown to the user.
     */
    public int getDisplayResource() {
        return displayResource;
    }
}
