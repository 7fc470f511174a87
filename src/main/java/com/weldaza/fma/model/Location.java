package com.weldaza.fma.model;

/**
 * A location of the gym, as the studio app service lists it. The app only keeps the list in the
 * session so far.
 */
public class Location {
}
