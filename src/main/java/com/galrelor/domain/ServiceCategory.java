package com.galrelor.domain;

/**
 * A point-of-sale service category of a site.
 */
public class ServiceCategory {

    private int id;
    private String name;
}
