package com.weldaza.fma.model;

import java.util.List;

/**
 * The studio's resources (rooms, tables) free for a session type at a time (GetResources).
 */
public class GetResourcesResponse extends BaseMindBodyResponse {

    private List<Resource> resources;

    public List<Resource> getResources() {
        return resources;
    }
}
