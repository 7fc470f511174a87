package com.weldaza.fma.model;

/**
 * The gym's web checkout of the schedule ("live edit"): the label of the button that opens it and
 * the address of its schedule page.
 */
public class GymLiveEdit {

    private String buttonName;
    private String scheduleDirectURL;

    public String getButtonName() {
        return buttonName;
    }

    public String getScheduleDirectURL() {
        return scheduleDirectURL;
    }
}
