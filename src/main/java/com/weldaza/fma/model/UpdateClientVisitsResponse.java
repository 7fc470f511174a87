package com.weldaza.fma.model;

import java.util.List;

/**
 * The result of updating the session client's visits (UpdateClientVisits): the visits as stored.
 */
public class UpdateClientVisitsResponse extends BaseMindBodyResponse {

    private List<Visit> visits;

    public List<Visit> getVisits() {
        return visits;
    }
}
