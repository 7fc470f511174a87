package com.weldaza.fma.model;

/**
 * The studio location's settings (locale, currency, countries).
 */
public class LocationMBOSettings {

    private String locationCountryCode;
    private String studioCountryCode;
    private String studioLocale;
    private boolean useRegionCurrency;
    private boolean subsInRed;
    private boolean apptDirectConfirm;
    private boolean apptStartByBookTime;

    /**
     * The country of the location, as an ISO code; may be missing.
     */
    public String getLocationCountryCode() {
        return locationCountryCode;
    }

    /**
     * The country of the studio, as an ISO code; may be missing.
     */
    public String getStudioCountryCode() {
        return studioCountryCode;
    }

    /**
     * The studio's locale, such as "en_US", which money is written in.
     */
    public String getStudioLocale() {
        return studioLocale;
    }

    /**
     * Whether amounts show the currency of the device's region instead of the studio's.
     */
    public boolean getUseRegionCurrency() {
        return useRegionCurrency;
    }

    /**
     * Whether substitute instructors are shown in red.
     */
    public boolean getSubsInRed() {
        return subsInRed;
    }

    /**
     * Appointments booked in the app are confirmed at once (otherwise they are requests).
     */
    public boolean getApptDirectConfirm() {
        return apptDirectConfirm;
    }

    /**
     * Appointments may start at every time the studio allows, not only one after the other.
     */
    public boolean getApptStartByBookTime() {
        return apptStartByBookTime;
    }
}
