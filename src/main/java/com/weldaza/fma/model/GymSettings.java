package com.weldaza.fma.model;

/**
 * The gym's switches for this app.
 */
public class GymSettings {

    private boolean androidEnabled;
    private boolean enableCreateAccount;
    private boolean instructorNameAvailable;
    private boolean hideWaitlistConfirmInfo;
    private boolean classDurationAvailable;

    /**
     * False when the gym is not offered in the Android app.
     */
    public boolean isAndroidEnabled() {
        return androidEnabled;
    }

    public boolean getEnableCreateAccount() {
        return enableCreateAccount;
    }

    public boolean isInstructorNameAvailable() {
        return instructorNameAvailable;
    }

    public boolean getHideWaitlistConfirmInfo() {
        return hideWaitlistConfirmInfo;
    }

    public boolean isClassDurationAvailable() {
        return classDurationAvailable;
    }
}
