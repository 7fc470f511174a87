package com.weldaza.fma.model;

/**
 * An alert the studio raises for its clients, such as billing information being required.
 * The app only keeps the list in the session so far.
 */
public class ClientAlert {
}
