package com.galrelor.domain;

/**
 * A class instance as listed by the classes service (a schedule or "same class type" list).
 */
public class FavoriteClass extends ClassTypeObject {

    public FavoriteClass() {
    }
}
