package com.weldaza.fma.model;

import com.google.zxing.BarcodeFormat;
import com.weldaza.fma.model.enums.CatalogFeedItemPackageSortOrder;

/**
 * The gym's switches for this app.
 */
public class GymSettings {

    private boolean androidEnabled;
    private boolean enableCreateAccount;
    private boolean instructorNameAvailable;
    private boolean hideWaitlistConfirmInfo;
    private boolean classDurationAvailable;
    private boolean allowEditProfile;
    private boolean hideFacebookLogin;
    private boolean disableForgotPassword;
    private CatalogFeedItemPackageSortOrder catalogFeedItemPackageSortOrder;
    private String[] serviceCategoriesIdsFilter;
    private boolean hideScheduleFilter;
    private boolean showWorkshopsInClassesTab;
    private Boolean allowMobileSignup;
    private Boolean allowWorkshopsSignUp;
    private Boolean allowAppointmentsSignUp;
    private Boolean groupAppointmentsPrograms;
    private Integer appointmentsDaysAhead;
    private boolean sortAppointmentsByDate;
    private boolean enableBuyServicesTab;
    private boolean enableLiveEdit;
    private boolean recurringReservations;
    private Boolean disableAddToCalendar;
    private Integer selfCheckinAlarmMin;
    private boolean hideUserPhoto;
    private boolean hideMembershipProfileInfo;
    private BarcodeFormat barcodeType;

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

    /**
     * True when clients may change their profile in the app.
     */
    public boolean getAllowEditProfile() {
        return allowEditProfile;
    }

    public boolean getHideFacebookLogin() {
        return hideFacebookLogin;
    }

    public boolean getDisableForgotPassword() {
        return disableForgotPassword;
    }

    /**
     * The order of the point-of-sale lists; by price, lowest first, unless the gym says otherwise.
     */
    public CatalogFeedItemPackageSortOrder getCatalogFeedItemPackageSortOrder() {
        return catalogFeedItemPackageSortOrder == null ? CatalogFeedItemPackageSortOrder.PRICE_ASC
                : catalogFeedItemPackageSortOrder;
    }

    /**
     * The ids of the service categories the point of sale offers; null or empty for all of them.
     */
    public String[] getServiceCategoriesIdsFilter() {
        return serviceCategoriesIdsFilter;
    }

    /**
     * True when the schedule offers no instructor filter.
     */
    public boolean getHideScheduleFilter() {
        return hideScheduleFilter;
    }

    /**
     * True when workshops (enrollments) are listed with the classes of a day.
     */
    public boolean getShowWorkshopsInClassesTab() {
        return showWorkshopsInClassesTab;
    }

    /**
     * Whether clients may book classes in the app; null when the gym does not say.
     */
    public Boolean isAllowMobileSignup() {
        return allowMobileSignup;
    }

    /**
     * Whether clients may enroll in workshops in the app; null when the gym does not say.
     */
    public Boolean isAllowWorkshopsSignUp() {
        return allowWorkshopsSignUp;
    }

    /**
     * Whether clients may book appointments in the app (null: not set).
     */
    public Boolean getAllowAppointmentsSignUp() {
        return allowAppointmentsSignUp;
    }

    /**
     * Whether the appointment types are listed under their programs (null: not set).
     */
    public Boolean getGroupAppointmentsPrograms() {
        return groupAppointmentsPrograms;
    }

    /**
     * How many days of bookable appointment times are loaded at a time (null: not set).
     */
    public Integer getAppointmentsDaysAhead() {
        return appointmentsDaysAhead;
    }

    /**
     * Bookable appointment times are sorted by date first, instead of by instructor.
     */
    public boolean getSortAppointmentsByDate() {
        return sortAppointmentsByDate;
    }

    /**
     * True when the app sells the studio's services (pricing options).
     */
    public boolean getEnableBuyServicesTab() {
        return enableBuyServicesTab;
    }

    /**
     * True when booking goes through the gym's web checkout (see GymInfo.getLiveEdit).
     */
    public boolean getEnableLiveEdit() {
        return enableLiveEdit;
    }

    /**
     * True when a class can be booked for several weeks at once.
     */
    public boolean isRecurringReservations() {
        return recurringReservations;
    }

    public Boolean getDisableAddToCalendar() {
        return disableAddToCalendar;
    }

    /**
     * How many minutes before a class the client may check in; null for the default.
     */
    public Integer getSelfCheckinAlarmMin() {
        return selfCheckinAlarmMin;
    }

    /**
     * True when the member card leaves out the client's photo.
     */
    public boolean getHideUserPhoto() {
        return hideUserPhoto;
    }

    /**
     * True when the member card leaves out the client's contact details.
     */
    public boolean getHideMembershipProfileInfo() {
        return hideMembershipProfileInfo;
    }

    /**
     * The barcode format of the member card (its ZXing name, such as "EAN_13"); CODE_39 when the
     * gym names none.
     */
    public BarcodeFormat getBarcodeType() {
        return barcodeType == null ? BarcodeFormat.CODE_39 : barcodeType;
    }
}
