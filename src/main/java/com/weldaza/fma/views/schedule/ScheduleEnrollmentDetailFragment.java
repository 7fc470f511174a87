/*
 * Shows one workshop enrollment in detail and lets the user book it or add it to the device
 * calendar. The ClassSchedule comes from the fragment arguments or saved state and is bound to the
 * views in updateDetails on every resume. Booking goes through enrollClass, which sends a
 * logged-out user to login and otherwise hands the schedule to EnrollmentPresenter. The presenter
 * answers through the listener callbacks, which hide the progress dialog and show success, error,
 * required-fields, billing or activation dialogs. The presenter is initialised in onResume and
 * detached in onPause, and saveState and restoreState can carry it across recreation.
 */
package com.weldaza.fma.views.schedule;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.domain.view.EnrollmentPresenter;
import com.weldaza.fma.domain.view.EnrollmentPresenter.EnrollmentListener;
import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.errors.ErrorMessage;
import com.weldaza.fma.geofence.GeofenceRegistrationReceiver;
import com.weldaza.fma.model.AddClientsToEnrollmentsResponse;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.ButtonStyler;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.ColorUtils;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.DialogUtil;
import com.weldaza.fma.util.GeofenceChecker.CalendarPermissions;
import com.weldaza.fma.util.ShareUtils;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.POSCheckoutActivity;
import com.weldaza.fma.views.schedule.AppointmentCallbacks.AppointmentListener;
import com.weldaza.fma.views.dialogs.AlertDialogFragment;
import com.weldaza.fma.views.dialogs.CheckoutSuccessDialog;
import com.weldaza.fma.views.schedule.viewholders.AppointmentDetailViewHolder;
import com.weldaza.hardcorepilates.R;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;
import com.galrelor.data.session.SessionManager;
import app.logging.AppLog;

import java.util.HashMap;
import java.util.Map;

public class ScheduleEnrollmentDetailFragment extends BaseFragment
        implements EnrollmentListener, AppointmentListener, AlertDialogFragment.OnDialogButtonListener {

    /**
     * Argument keys the caller uses to pass the enrollment and whether it should be booked as soon
     * as the fragment resumes.
     */
    public static final String ARG_ENROLLMENT = "ScheduleEnrollmentDetail.ARG_ENROLLMENT";
    public static final String ARG_AUTO_SIGN_UP = "ScheduleEnrollmentDetail.ARG_AUTO_SIGN_UP";
    /**
     * Key under which onSaveInstanceState keeps the enrollment. onCreate removes the argument copy
     * after reading it, so this is the copy used after recreation.
     */
    private static final String SAVED_ENROLLMENT = "ScheduleEnrollmentDetail.SAVED_ENROLLMENT";
    private static final String DIALOG_TAG_CHECKOUT_SUCCESS = "ScheduleEnrollmentDetail.CHECKOUT_SUCCESS_TAG";
    private static final String DIALOG_TAG_REQUIRED_FIELDS = "DIALOG_TAG_REQUIRED_FIELDS";
    private static final String DIALOG_TAG_BILLING_INFO = "DIALOG_TAG_BILLING_INFO";
    private static final String DIALOG_TAG_ACTIVATE_ACCOUNT = "DIALOG_TAG_ACTIVATE_ACCOUNT";
    /**
     * Request codes that route permission results in onRequestPermissionsResult.
     * REQUEST_CODE_GEOFENCE_PERMISSION is for the location permission and
     * REQUEST_CODE_CALENDAR_PERMISSION is for the calendar permissions.
     */
    private static final int REQUEST_CODE_GEOFENCE_PERMISSION = 171;
    private static final int REQUEST_CODE_CALENDAR_PERMISSION = 273;
    private static final int RC_BUY_SERVICES = 187;

    private TextView detailText;
    private Button enrollButton;
    private ClassSchedule classSchedule;
    private EnrollmentPresenter enrollmentPresenter;
    private AppointmentDetailViewHolder detailViewHolder;
    /**
     * When true, onResume books the enrollment by itself. It is set from the arguments or after a
     * checkout result. It also stops a failed booking with no payment options from opening the
     * services screen again.
     */
    private boolean autoSignUp = false;
    /**
     * Request code for the login screen started by enrollClass. Only a RESULT_OK reply with this
     * code retries the booking.
     */
    private static final int RC_LOGIN_AS_CLIENT = 47806;
    private AppSession userSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both arguments are removed once read, so a recreated fragment does not auto-book again.
        // In that case the enrollment is taken from saved state instead.
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_ENROLLMENT)) {
            classSchedule = args.getParcelable(ARG_ENROLLMENT);
            args.remove(ARG_ENROLLMENT);
            autoSignUp = args.getBoolean(ARG_AUTO_SIGN_UP);
            args.remove(ARG_AUTO_SIGN_UP);
        }

        if (savedInstanceState != null) {
            classSchedule = savedInstanceState.getParcelable(SAVED_ENROLLMENT);
        }
        userSession = getApp().getSession();
        // A presenter that is already set is kept and not replaced.
        if (enrollmentPresenter == null) {
            enrollmentPresenter = new EnrollmentPresenter(this, userSession, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_schedule_enrollment_detail, container, false);
        detailViewHolder = new AppointmentDetailViewHolder(this, rootView);
        detailText = rootView.findViewById(R.id.class_detail);
        enrollButton = rootView.findViewById(R.id.class_button);

        // The detail background is the classDetailTextBackground colour at 80% opacity.
        rootView.findViewById(R.id.class_detail_background).setBackgroundDrawable(
                new ColorDrawable(
                        ColorUtils.withAlpha(
                                ContextCompat.getColor(getActivity(),
                                        R.color.classDetailTextBackground), 0.8f)));

        // Assumes the host is a MainNavigationActivity. The share button lives in that activity's
        // custom navigation bar, not in this fragment's layout.
        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        activity.setCustomNavigation(R.layout.schedule_detail_custom_navigation);

        IconTextView shareButton = activity.getCustomNavigationView().findViewById(R.id.schedule_share);
        shareButton.setOnClickListener(this::onShareClicked);

        ButtonStyler.applyColor(enrollButton, ContextCompat.getColor(getContext(), R.color.successAction));
        return rootView;
    }

    private void onShareClicked(View view) {
        shareClass();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The session is read again on each resume, so enrollClass checks the login state as it is
        // now.
        userSession = getApp().getSession();
        // init() is paired with detach() in onPause.
        enrollmentPresenter.init();
        enrollmentPresenter.setListener(this);

        // The checkout success dialog is created on each resume with onCheckoutSuccess as its
        // callback. That callback books the enrollment once the dialog reports back.
        CheckoutSuccessDialog checkoutDialog = DialogUtil.createCheckoutSuccessDialog(
                getChildFragmentManager(),
                DIALOG_TAG_CHECKOUT_SUCCESS,
                this::onCheckoutSuccess);

        updateDetails();
        MainNavigationActivity activity = ((MainNavigationActivity) getActivity());
        activity.showCustomNavigation();

        // While the presenter is still working, only the progress dialog is shown again. Pending
        // result codes wait for a later resume.
        if (enrollmentPresenter.isLoading()) {
            getDialogHelper().showProgress(R.string.progress_dialog_processing_message);
        } else {
            // The activity's result code is reset to RESULT_CANCELED, so it is handled only once.
            // RESULT_CHECKOUT_SUCCESS shows the dialog and returns, and booking waits for the
            // dialog callback. 4095 falls through and books at once. Any other code books only
            // when autoSignUp was already true.
            int resultCode = activity.getResultCode();
            switch (resultCode) {
                case 4095:
                case POSCheckoutActivity.RESULT_CHECKOUT_SUCCESS:
                    activity.setResultCode(Activity.RESULT_CANCELED);
                    autoSignUp = true;
                    if (resultCode == POSCheckoutActivity.RESULT_CHECKOUT_SUCCESS) {
                        checkoutDialog.show(getChildFragmentManager(),
                                DIALOG_TAG_CHECKOUT_SUCCESS);
                        return;
                    }
                // Fall through!
                default:
                    if (autoSignUp) {
                        enrollClass();
                    }
            }
        }
    }

    private void onCheckoutSuccess(DialogInterface dialog) {
        enrollClass();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The progress dialog is hidden before the presenter is detached, so none stays on screen
        // while paused.
        getDialogHelper().hideProgress();
        enrollmentPresenter.detach();
        ((MainNavigationActivity) getActivity()).hideCustomNavigation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving is needed because the arguments no longer hold the enrollment after onCreate.
        outState.putParcelable(SAVED_ENROLLMENT, classSchedule);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        // After a successful login started by enrollClass, the activity is told the user is logged
        // in and the booking is retried. Other results are ignored here.
        if (requestCode == RC_LOGIN_AS_CLIENT && resultCode == Activity.RESULT_OK) {
            View rootView = getView();
            if (rootView != null) {
                Snackbar.make(rootView, R.string.now_you_are_logged_in, Snackbar.LENGTH_SHORT).show();
            }
            activity.onLoggedIn();
            enrollClass();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the first grant result is checked. An empty array, as from a cancelled request,
        // counts as denied.
        boolean result = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case REQUEST_CODE_CALENDAR_PERMISSION:
                if (result) {
                    // Reads the schedule that checkCalendarPermission stored before asking.
                    // Running the check again with the permission granted reaches
                    // CalendarHelper.addEvent.
                    ClassSchedule classSchedule = getArguments()
                            .getParcelable("CalendarHelper.SAVED_PERMISSION_OBJECT");
                    checkCalendarPermission(classSchedule);
                }
                AnalyticsTracker.getInstance().trackEvent("(Permissions)", "Calendar permission accepted", result);
                break;
            case REQUEST_CODE_GEOFENCE_PERMISSION:
                if (result) {
                    // Completes the reminder flow that onEnrollDialogClick paused while waiting
                    // for location permission.
                    registerGeofence();
                }
                AnalyticsTracker.getInstance().trackEvent("(Permissions)", "Geofence permission accepted", result);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Starts the share intent for this enrollment.
     */
    private void shareClass() {
        Intent shareIntent = ShareUtils.createShareIntent(getActivity(), classSchedule);
        startActivity(shareIntent);
        AnalyticsTracker.getInstance().trackEvent("(Sharing) | WorkshopEnrollment shared");
    }

    private void updateDetails() {
        // Builds the detail text from up to three parts. For example, with a location,
        // prerequisites and a description the text reads: location line, blank line, prerequisite
        // title, prerequisites, blank line, description title, description. With only a
        // description there is no leading blank line.
        GymSettings gymSettings = AppSession.getInstance(getActivity()).getGym().getSettings();
        detailViewHolder.bind(classSchedule, gymSettings);

        ClassDescription classDescription = classSchedule.getClassDescription();

        // A null availability counts as unavailable.
        boolean isAvailable = classSchedule.getIsAvailable() != null
                              && classSchedule.getIsAvailable();
        SpannableStringBuilder str = new SpannableStringBuilder();

        Location location = classSchedule.getLocation();
        if (location != null) {
            str.append(Html.fromHtml(getString(R.string.class_location, location.getName())))
                    .append("\n");
        }

        // Prerequisites follow the location line after a blank line, or come first without one.
        if (classDescription != null && !StringUtils.isEmpty(classDescription.getPrereq())) {
            str.append(str.length() > 0 ? "\n" : "");
            str.append(Html.fromHtml(String.format("<b>%1$s</b>", getString(R.string.prerequisiteNotesTitle))));
            str.append("\n");
            str.append(Html.fromHtml(classDescription.getPrereq()));
            str.append("\n");
        }

        // Adds the blank line between the earlier parts and the description. Nothing is added when
        // the text is still empty.
        if (str.length() > 0) {
            str.append("\n");
        }

        if (classDescription != null
                && !StringUtils.isEmpty(classDescription.getDescription())) {
            str.append(
                    Html.fromHtml(String.format("<b>%1$s</b>", getString(R.string.classDescriptionTitle))));
            str.append("\n");
            str.append(Html.fromHtml(classDescription.getDescription()));
            // The link movement method is set only when a description is shown, so links in the
            // description HTML can be tapped.
            detailText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        detailText.setText(str);

        // setActionsEnabled then sets the button's enabled state again to the same availability
        // value.
        updateEnrollButton(classSchedule);

        //Button is not enabled if no more spot, Neither any detail text.
        setActionsEnabled(isAvailable);
    }

    /**
     * Disables the detail views and text as well as the button, so an unavailable enrollment looks
     * inactive as a whole.
     */
    private void setActionsEnabled(boolean isEnrollEnabled) {
        detailViewHolder.setEnabled(isEnrollEnabled);
        detailText.setEnabled(isEnrollEnabled);
        enrollButton.setEnabled(isEnrollEnabled);
    }

    private void updateEnrollButton(final ClassSchedule classSchedule) {
        GymSettings gymSettings = AppSession.getInstance(getActivity()).getGym().getSettings();
        // Null gym flags count as false. A null disableAddToCalendar therefore leaves the calendar
        // button in place.
        boolean allowWorkshopsSignUp = gymSettings.isAllowWorkshopsSignUp() != null
                                  && gymSettings.isAllowWorkshopsSignUp();
        boolean isAvailable =
                classSchedule.getIsAvailable() != null && classSchedule.getIsAvailable();
        boolean disableAddToCalendar =
                gymSettings.getDisableAddToCalendar() != null
                        && gymSettings.getDisableAddToCalendar();

        enrollButton.setEnabled(isAvailable);
        enrollButton.setVisibility(View.VISIBLE);

        // Workshop sign-up takes priority. Otherwise the button adds the event to the calendar
        // unless that is disabled, and if it is disabled the button is hidden.
        if (allowWorkshopsSignUp) {
            enrollButton.setText(R.string.enrollment_book_workshop);
            enrollButton.setOnClickListener(this::onWorkshopBookClicked);
        } else  if (!disableAddToCalendar) {
            enrollButton.setText(R.string.class_add_to_calendar);
            enrollButton.setOnClickListener((v) -> onAddToCalendarClicked(classSchedule, v));
        } else {
            enrollButton.setVisibility(View.GONE);
        }
    }

    private void onWorkshopBookClicked(View v) {
        enrollClass();
    }

    private void onAddToCalendarClicked(ClassSchedule classSchedule, View v) {
        addToCalendar(classSchedule);
    }

    protected void addToCalendar(ClassSchedule classSchedule) {
        checkCalendarPermission(classSchedule);
    }

    /**
     * Shows the login screen when the session asks for it, otherwise signs the user up for the enrollment.
     */
    protected void enrollClass() {
        // For a logged-out user the login result comes back through onActivityResult with
        // RC_LOGIN_AS_CLIENT, which calls this method again.
        if (!userSession.isLoggedIn()) {
            ActivityNavigator.startLogin(this, RC_LOGIN_AS_CLIENT);
        } else {
            // Every listener callback hides this progress dialog.
            getDialogHelper().showProgress(R.string.progress_dialog_processing_message);
            enrollmentPresenter.enroll(classSchedule);
        }
    }

    private void showActivateAccountDialog() {
        getDialogHelper().hideProgress();
        DialogHelper.showActivateAccountDialog(getFragmentManager(), getTag(), DIALOG_TAG_ACTIVATE_ACCOUNT);
    }

    @Override
    public void onError(Exception ex) {
        // Network errors from Volley get a generic message. Other exceptions are passed to
        // showError.
        if (ex instanceof VolleyError) {
            getDialogHelper().hideProgress();
            getDialogHelper().showGenericError();
        } else {
            getDialogHelper().hideProgress();
            getDialogHelper().showError(ex);
        }
    }

    @Override
    public void onCancel() {
        // Its positive button is handled in onDialogButton and opens the required-fields screen.
        getDialogHelper().hideProgress();
        DialogHelper.showRequiredFieldsDialog(getFragmentManager(), getTag(),
                DIALOG_TAG_REQUIRED_FIELDS);
    }

    @Override
    public void onSuccess() {
        // Its positive button is handled in onDialogButton and opens the billing info screen.
        getDialogHelper().hideProgress();
        DialogHelper.showBillingInfoDialog(getFragmentManager(), getTag(),
                DIALOG_TAG_BILLING_INFO);
    }

    @Override
    public void onEnrolled(ClassSchedule classSchedule,
                           AddClientsToEnrollmentsResponse enrollmentsResponse) {

        getDialogHelper().hideProgress();

        // Analytics properties collected for both outcomes. A failure also adds the merged error
        // messages.
        Map<String, String> properties = new HashMap<>();
        properties.put("clientID", String.valueOf(SessionManager.getUser().getId()));
        properties.put("classScheduleID", String.valueOf(classSchedule.getId()));
        properties.put("API response Status", enrollmentsResponse.getStatus());

        if (enrollmentsResponse.isSuccess()) {
            // The first enrollment in the response supplies the name for the success message and
            // the event for the reminder.
            ClassSchedule enrolledClass = enrollmentsResponse.getEnrollments().get(0);

            String message = getString(R.string.enrollment_booked_success,
                    enrolledClass.getClassDescription().getName());
            String addToCalendarText = getString(R.string.booking_add_reminder);

            SparseArray<CharSequence> actions = DialogHelper.buttonLabels(
                    getString(R.string.close),
                    addToCalendarText,
                    null);

            DialogInterface.OnClickListener addToCalendarListener =
                    (dialog, which) -> onEnrollDialogClick(enrolledClass, dialog, which);
            // Closing the success dialog opens the share sheet through shareClass.
            DialogInterface.OnDismissListener dismissListener =
                    this::onShareClicked;

            getDialogHelper().showMessage(
                    message,
                    actions,
                    addToCalendarListener,
                    dismissListener);
        } else {
            int messageResource = enrollmentsResponse.getHumanizedMessageResource();
            // When no payment option fits and the buy-services tab is enabled, the services screen
            // opens with this enrollment. After a checkout autoSignUp is true, so an error is
            // shown instead of opening the screen again.
            if (messageResource == R.string.class_error_no_payment_options) {
                // A missing gym gives null settings, which counts as buy-services off.
                GymSettings settings = AppSession
                        .getInstance(Application.getInstance())
                        .getGym() != null
                        ? AppSession
                        .getInstance(Application.getInstance())
                        .getGym()
                        .getSettings()
                        : null;

                boolean enableBuyServices = settings != null
                                            && settings.getEnableBuyServicesTab();

                if (enableBuyServices && !autoSignUp) {

                    Bundle b = new Bundle();
                    b.putParcelable("POSServicesFragment.ARG_ENROLLMENT", classSchedule);
                    b.putInt("POSServicesActivity.EXTRA_SERVICE_ACTIVITY_VERSION", RC_BUY_SERVICES);
                    startActivity(
                            ActivityNavigator.createPosServicesIntent(
                                    getContext(),
                                    b));
                } else {
                    String message = Application.getInstance()
                            .getString(R.string.class_error_no_payment_options);
                    ErrorMessage em = new ErrorMessage(message);
                    getDialogHelper().showError(em);
                }
            } else if (messageResource != R.string.empty_message) {
                // message for a valid resource, show mapped error
                ErrorMessage em = new ErrorMessage(getString(messageResource));
                getDialogHelper().showError(em);
            } else {
                // message for no resource, show merged error
                ErrorMessage em = new ErrorMessage(
                        getString(R.string.class_signup_error_message,
                                enrollmentsResponse.getMergedErrorMessages()));
                getDialogHelper().showError(em);
            }
            properties.put("ErrorMessage", enrollmentsResponse.getMergedErrorMessages());
        }

        AnalyticsTracker.getInstance().trackEvent("AddClientsToEnrollments", properties);
    }

    private void onEnrollDialogClick(ClassSchedule classSchedule,
                                     DialogInterface dialog,
                                     int which) {
        // BUTTON_NEUTRAL registers a geofence, asking for location permission first if needed.
        // BUTTON_POSITIVE adds the event to the calendar. Other buttons do nothing.
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                FragmentActivity activity = getActivity();
                if (activity != null && !CalendarPermissions.hasLocationPermission(activity)) {
                    if (shouldShowRequestPermissionRationale(CalendarPermissions.getLocationPermission())) {
                        String title = getString(R.string.permissions_request_title);
                        String message = getString(R.string.permissions_request_location,
                                getString(R.string.app_name));
                        getDialogHelper().showPermissionRationale(title, message,
                                FontAwesomeIcons.fa_location_arrow, R.color.primaryAction, this::requestLocationPermission);
                    } else {
                        requestPermissions(new String[]{
                                        CalendarPermissions.getLocationPermission()},
                                REQUEST_CODE_GEOFENCE_PERMISSION);
                    }
                    // Stops here until the permission result arrives. onRequestPermissionsResult
                    // then registers the geofence if permission was granted.
                    return;
                }
                registerGeofence();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                addToCalendar(classSchedule);
                break;
            default:
                break;
        }
    }

    private void requestLocationPermission(DialogInterface dialog) {
        requestPermissions(new String[]{
                CalendarPermissions.getLocationPermission()},
                REQUEST_CODE_GEOFENCE_PERMISSION);
    }

    private void onShareClicked(DialogInterface dialogInterface) {
        shareClass();
    }

    @Override
    public void onRetry() {
        showActivateAccountDialog();
    }

    /**
     * Asks for calendar permission when it is missing, explaining first if the system says a
     * rationale should be shown. Otherwise it adds the event directly.
     */
    private void checkCalendarPermission(ClassSchedule classSchedule) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (!CalendarPermissions.isGranted(activity)) {
                Bundle args = getArguments();
                if (args == null) {
                    args = new Bundle();
                    setArguments(args);
                }

                // store the specific external item we're trying to add
                args.putParcelable("CalendarHelper.SAVED_PERMISSION_OBJECT",
                        classSchedule);

                if (shouldShowRequestPermissionRationale(CalendarPermissions.getCalendarPermission())) {
                    String title = getString(R.string.permissions_request_title);
                    String message = getString(R.string.permissions_request_calendar,
                            getString(R.string.app_name));
                    getDialogHelper().showPermissionRationale(title, message,
                            FontAwesomeIcons.fa_calendar, R.color.primaryAction, this::requestCalendarPermission);
                } else {
                    requestPermissions(CalendarPermissions.getCalendarPermissions(),
                            REQUEST_CODE_CALENDAR_PERMISSION);
                }
                return;
            }
        }

        // The callback passed here tells the activity that permission was denied when that dialog
        // is dismissed.
        CalendarHelper.addEvent(getActivity(),
                classSchedule,
                this::onPermissionDialogDismissed);
    }

    private void requestCalendarPermission(DialogInterface dialog) {
        requestPermissions(CalendarPermissions.getCalendarPermissions(),
                REQUEST_CODE_CALENDAR_PERMISSION);
    }

    private void onPermissionDialogDismissed(DialogInterface dialog, int which) {
        ((MainNavigationActivity) getActivity()).onPermissionDenied();
    }

    private void registerGeofence() {
        // Geofences are registered by a broadcast to GeofenceRegistrationReceiver with
        // ACTION_REGISTER, not directly.
        Intent registerIntent = new Intent(getContext(), GeofenceRegistrationReceiver.class);
        registerIntent.setAction(GeofenceRegistrationReceiver.ACTION_REGISTER);
        getActivity().sendBroadcast(registerIntent);
    }

    @Override
    public Map<String, Object> saveState() {
        Map<String, Object> objects = new HashMap<>();

        // The key is the presenter's runtime class name. It must match the EnrollmentPresenter
        // class name that restoreState reads.
        objects.put(enrollmentPresenter.getClass().getSimpleName(), enrollmentPresenter);

        return objects;
    }

    @Override
    public void restoreState(@NonNull Map<String, Object> retainedFragmentData) {
        AppLog.log("Loading retained Fragment Data %1$s", retainedFragmentData);
        // Replaces the current presenter. The result is null if the map has no entry under that
        // key.
        enrollmentPresenter = (EnrollmentPresenter) retainedFragmentData.get(
                EnrollmentPresenter.class.getSimpleName());
    }

    @Override
    public void onDialogButton(AlertDialogFragment dialog, String tag, int clickType) {
        // Dialog buttons are routed by tag. Positive on the required-fields or billing dialog
        // opens that screen, and neutral on the activation dialog asks for account verification.
        if (DIALOG_TAG_REQUIRED_FIELDS.equals(tag)) {
            switch (clickType) {
                case AlertDialogFragment.BUTTON_POSITIVE:
                    if (getActivity() instanceof MainNavigationActivity) {
                        ((MainNavigationActivity) getActivity()).navigateTo(
                                ActivityNavigator.requiredFieldsScreen());
                    }
                    break;
                default:
                    //no action
                    AppLog.log("Dialog tapped on button %d", clickType);
            }
        } else if (DIALOG_TAG_BILLING_INFO.equals(tag)) {
            switch (clickType) {
                case AlertDialogFragment.BUTTON_POSITIVE:
                    if (getActivity() instanceof MainNavigationActivity) {
                        ((MainNavigationActivity) getActivity()).navigateTo(
                                ActivityNavigator.billingInfoScreen());
                    }
                    break;
                default:
                    //no action
                    AppLog.log("Dialog tapped on button %d", clickType);
            }
        } else if (DIALOG_TAG_ACTIVATE_ACCOUNT.equals(tag)) {
            switch (clickType) {
                case AlertDialogFragment.BUTTON_NEUTRAL:
                    getDialogHelper().showProgress();
                    // The callback hides the progress dialog and shows either the returned message
                    // or the error.
                    enrollmentPresenter.onVerificationRequested(
                            new LoginPresenter.MessageCallback() {
                                @Override
                                public void onMessage(String errorMessage) {
                                    getDialogHelper().hideProgress();
                                    DialogHelper.showMessageDialog(getFragmentManager(),
                                            getContext(),
                                            errorMessage,
                                            getTag());
                                }

                                @Override
                                public void onError(Exception error) {
                                    getDialogHelper().hideProgress();
                                    getDialogHelper().showError(error);
                                }

                            });

                    break;
                default:
                    break;
            }
        }
    }
}
