package com.weldaza.fma.model;

import java.util.List;

/**
 * The kinds of appointment the studio offers (GetSessionTypes).
 */
public class GetSessionTypesResponse extends BaseMindBodyResponse {

    private List<SessionType> sessionTypes;

    public List<SessionType> getSessionTypes() {
        return sessionTypes;
    }
}
