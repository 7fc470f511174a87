/*
 * Carries the gym's location list; the list is null when never set.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * The gym's locations.
 */
public class GetLocationsResponse {

    private List<Location> locations;

    public List<Location> getLocations() {
        return locations;
    }
}
