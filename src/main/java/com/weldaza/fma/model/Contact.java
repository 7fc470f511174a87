package com.weldaza.fma.model;

/**
 * The studio's contact block; its title heads the notifications screen, and its site id names
 * the gym's studio site.
 */
public class Contact {

    private String title;
    private String siteid;
    private String phone;

    public String getTitle() {
        return title;
    }

    public String getSiteid() {
        return siteid;
    }

    public String getPhone() {
        return phone;
    }
}
