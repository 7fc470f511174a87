package com.galrelor.android.api.sales.model.pos.catalog;

/**
 * What an appointment catalog feed is built for: the session type, its time, and optionally
 * the staff member and location.
 */
public class AppointmentSearchDefinition {

    private String start;
    private String end;
    private Integer staffId;
    private Integer locationId;
    private long sessionTypeId;

    public void setStart(String start) {
        this.start = start;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setStaffId(int staffId) {
        this.staffId = staffId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public void setSessionTypeId(long sessionTypeId) {
        this.sessionTypeId = sessionTypeId;
    }
}
