package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * The client's membership in the rewards program: whether it is active, the points balance, and
 * the member's name and e-mail address.
 */
public class PKVEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean active;
    private int balance;
    private String firstName;
    private String lastName;
    private String email;

    public boolean isActive() {
        return active;
    }

    public int getBalance() {
        return balance;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }
}
