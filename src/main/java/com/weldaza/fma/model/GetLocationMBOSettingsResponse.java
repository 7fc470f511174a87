package com.weldaza.fma.model;

/**
 * The settings of the gym's studio location.
 */
public class GetLocationMBOSettingsResponse {

    private LocationMBOSettings locationSettings;

    public LocationMBOSettings getLocationSettings() {
        return locationSettings;
    }
}
