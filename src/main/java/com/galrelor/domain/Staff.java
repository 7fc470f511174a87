package com.galrelor.domain;

/**
 * An instructor as the class and schedule screens show them.
 */
public class Staff {

    private long id;
    private String name;
    private String email;
    private String imageUrl;
    private String bio;
    private String firstName;
    private String lastName;
    private String gender;

    public Staff(long id, String name, String email, String imageUrl, String bio, String firstName,
                 String lastName, String gender) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.imageUrl = imageUrl;
        this.bio = bio;
        this.firstName = firstName;
        this.lastName = lastName;
        this.gender = gender;
    }
}
