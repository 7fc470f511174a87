/*
 * Shows one class or enrollment and runs booking, waitlisting, cancelling, self check-in, calendar
 * entries and reminders from it. The class arrives in the arguments or the saved state.
 * refreshDetails builds the description and sets the buttons from an action type, which
 * getActionType derives from the gym settings and the class status. Clicks go to
 * ClassBookingPresenter, whose listener callbacks hide the progress dialog shown before each
 * request and mostly end in checkSignUp to reload the class. The presenter is attached in onResume
 * and detached in onPause, so callbacks are expected only while the fragment is resumed.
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

import app.logging.AppLog;
import com.android.volley.VolleyError;
import com.weldaza.fma.config.AppConfig;
import com.weldaza.fma.domain.view.ClassBookingPresenter;
import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.domain.view.VisitCancelPresenter;
import com.weldaza.fma.errors.ErrorMessage;
import com.weldaza.fma.geofence.GeofenceRegistrationReceiver;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.GymLiveEdit;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.ButtonStyler;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.ColorUtils;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.DialogUtil;
import com.weldaza.fma.util.GeofenceChecker;
import com.weldaza.fma.util.ReminderHelper;
import com.weldaza.fma.util.ShareUtils;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.POSCheckoutActivity;
import com.weldaza.fma.views.dialogs.AlertDialogFragment;
import com.weldaza.fma.views.dialogs.CheckoutSuccessDialog;
import com.weldaza.fma.views.schedule.viewholders.AppointmentDetailViewHolder;
import com.weldaza.hardcorepilates.R;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;
import com.galrelor.data.session.SessionManager;
import com.galrelor.domain.ClassTypeObject;
import com.galrelor.domain.Enrollment;
import com.galrelor.domain.Visit;
import com.galrelor.domain.VisitCancelStatus;
import com.galrelor.domain.apiModels.VisitCancelModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ScheduleClassDetailFragment extends BaseFragment implements DialogInterface.OnDismissListener,
        ClassBookingPresenter.ClassBookingListener, VisitCancelPresenter.VisitCancelListener,
        AppointmentCallbacks.AppointmentListener, AlertDialogFragment.OnDialogButtonListener {

    /**
     * Bundle key under which onSaveInstanceState parcels mClass. onCreateView reads it back, and
     * that copy then replaces the class taken from the arguments.
     */
    private static final String SAVED_INSTANCE_CLASS_OBJECT = "ScheduleClassDetail.SAVED_INSTANCE_CLASS_OBJECT";

    /**
     * Argument key for the parcelable class shown here. Being public, other classes can put the
     * class under it when they build the arguments.
     */
    public static final String ARGS_CLASS = "ScheduleClassDetail.ARGS_CLASS";
    /**
     * Argument key for the auto-book flag. onCreate removes it after reading it, so a fragment
     * recreated with the same arguments does not book a second time.
     */
    private static final String ARGS_AUTO_BOOK = "ScheduleClassDetail.ARGS_AUTO_BOOK";

    /**
     * Tag of the child dialog shown after a successful checkout. onResume uses the same tag to
     * create the dialog and to show it.
     */
    private static final String CHECKOUT_SUCCESS_TAG = "ScheduleEnrollmentDetail.CHECKOUT_SUCCESS_TAG";

    /**
     * Tags that tell onDialogButton which DialogHelper dialog a tap came from. Each tag selects
     * its own branch there, and a tap with any other tag is ignored.
     */
    private static final String DIALOG_TAG_REQUIRED_FIELDS = "DIALOG_TAG_REQUIRED_FIELDS";
    private static final String DIALOG_TAG_BILLING_INFO = "DIALOG_TAG_BILLING_INFO";
    private static final String DIALOG_TAG_ACTIVATE_ACCOUNT = "DIALOG_TAG_ACTIVATE_ACCOUNT";

    /**
     * Arguments
     */
    private ClassTypeObject mClass;
    /**
     * When true, the next showPaidClasses clears it and clicks the primary button. It is set from
     * ARGS_AUTO_BOOK, by a successful login result, or by the result codes onResume checks.
     */
    private boolean mAutoBook = false;

    private AppointmentDetailViewHolder mAppointmentDetailViewHolder;

    /**
     * Set before a login is started and before an auto-book click. While it is true, checkSignUp
     * loads the class even when mobile sign-up is off. Only onCreate sets it back to false.
     */
    private boolean mResumePending;

    /*
     * UI
     */
    private TextView mDetailsTextView;
    /**
     * updateActionButton reassigns the label, colour, enabled state and click handler of this
     * button on every refresh.
     */
    private Button mPrimaryButton;
    /**
     * updateActionButton hides this button at the start of every refresh. Only the
     * recurring-booking and self check-in branches show it again.
     */
    private Button mSecondaryButton;

    /**
     * Read in onResume. Live edit, the gym contact phone, reminders and sharing read it, so those
     * paths rely on onResume having run first.
     */
    private AppSession mAppSession;

    /**
     * This stays null until onCancelStatusLoaded stores the server's answer, and is reused on every
     * later refresh.
     */
    private VisitCancelStatus mCancelStatus;

    /**
     * Runs every network request of this screen. restoreState may assign it before onCreate. It is
     * bound to this fragment in onResume and detached in onPause.
     */
    private ClassBookingPresenter mClassBookingPresenter;

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult: one
     * for the calendar permission needed to add classes to the calendar, one for the location
     * permission needed to register the geofence.
     */
    private static final int RC_ADD_REMINDER = 273;
    private static final int RC_LOCATION_PERMISSION = 171;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Check arguments
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARGS_CLASS)) {
                mClass = args.getParcelable(ARGS_CLASS);
            }
            // Missing means false. The key is then removed so the flag is consumed once.
            mAutoBook = args.getBoolean(ARGS_AUTO_BOOK, false);
            if (args.containsKey(ARGS_AUTO_BOOK)) {
                args.remove(ARGS_AUTO_BOOK);
            }
        }
        // The presenter is created only when not already assigned, so an instance set through
        // restoreState(Map) beforehand is kept.
        if (mClassBookingPresenter == null)
            mClassBookingPresenter = new ClassBookingPresenter(this, getApp().getSession(), this);
        // A new instance starts with no login pending, so checkSignUp honours only the mobile
        // sign-up setting until a login or auto-book sets this again.
        mResumePending = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        root = inflater.inflate(R.layout.fragment_schedule_class_detail, container, false);
        // Saved state wins over the arguments, so after recreation the screen shows the class as
        // it was last parcelled, including in-place updates made by showPaidClasses.
        if (savedInstanceState != null) {
            mClass = savedInstanceState.getParcelable(SAVED_INSTANCE_CLASS_OBJECT);
        }

        mPrimaryButton = root.findViewById(R.id.class_button);
        mSecondaryButton = root.findViewById(R.id.book_multiple);
        mDetailsTextView = root.findViewById(R.id.class_detail);
        mAppointmentDetailViewHolder = new AppointmentDetailViewHolder(this, root);
        ButtonStyler.applyColor(mPrimaryButton, ContextCompat.getColor(getActivity(), R.color.successAction));
        ButtonStyler.applyColor(mSecondaryButton, ContextCompat.getColor(getActivity(), R.color.neutralAction));
        // The detail background uses the classDetailTextBackground colour at 0.8 alpha, so the
        // view behind it shows through.
        root.findViewById(R.id.classDetailBackground).setBackgroundDrawable(new ColorDrawable(ColorUtils.withAlpha(ContextCompat.getColor(getActivity(), R.color.classDetailTextBackground), 0.8f)));

        // The host must be a MainNavigationActivity; the cast fails otherwise. The share click
        // passes null because onDismiss does not use the dialog.
        MainNavigationActivity activity = ((MainNavigationActivity)getActivity());
        activity.setCustomNavigation(R.layout.schedule_detail_custom_navigation);
        IconTextView shareButton = activity.getCustomNavigationView().findViewById(R.id.schedule_share);
        shareButton.setOnClickListener(v -> onDismiss(null));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        mAppSession = getApp().getSession();
        // onPause detached the presenter, so it is set up again and this fragment registered as
        // its listener on every resume.
        mClassBookingPresenter.init();
        mClassBookingPresenter.setListener(this);
        // The dialog is built on each resume. Closing it runs checkSignUp, so after a checkout the
        // class reload waits until the user dismisses the success dialog.
        CheckoutSuccessDialog checkoutSuccessDialog = DialogUtil.createCheckoutSuccessDialog(getChildFragmentManager(), CHECKOUT_SUCCESS_TAG, (dialogInterface) -> {
            checkSignUp(mClass);
        });
        // Needs mClass to be non-null, because refreshDetails reads its cancel flag, location and
        // description without checks.
        refreshDetails();

        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        activity.showCustomNavigation();

        // If a request is still running, for example after the fragment was paused mid-request,
        // only the progress dialog is shown again. The presenter's callback will update the
        // screen, so no reload starts here.
        if (mClassBookingPresenter.isLoading()) {
            getDialogHelper().showProgress(R.string.progress_dialog_processing_message);
        } else {
            int resultCode  = activity.getResultCode();
            // The activity's result code is reset to RESULT_CANCELED so a later resume does not
            // handle it again. Both codes arm auto-booking. With 4095, control falls through to
            // checkSignUp. With RESULT_CHECKOUT_SUCCESS, the success dialog is shown and
            // checkSignUp waits for it to be dismissed.
            if (resultCode == 4095 || resultCode == POSCheckoutActivity.RESULT_CHECKOUT_SUCCESS) {
                activity.setResultCode(Activity.RESULT_CANCELED);
                mAutoBook = true;
                if (resultCode == POSCheckoutActivity.RESULT_CHECKOUT_SUCCESS) {
                    checkoutSuccessDialog.show(getChildFragmentManager(), CHECKOUT_SUCCESS_TAG);
                    return;
                }
            }
            checkSignUp(mClass);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mClassBookingPresenter != null) {
            mClassBookingPresenter.detach();
        }
        // The progress dialog is hidden so it does not stay on screen while paused. onResume shows
        // it again if the presenter is still loading.
        getDialogHelper().hideProgress();
        ((MainNavigationActivity) getActivity()).hideCustomNavigation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Parcels the current mClass, including updates made in place by showPaidClasses and the
        // waitlist reset in onVisitCancelled.
        outState.putParcelable(SAVED_INSTANCE_CLASS_OBJECT, mClass);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, such as a login the user backed out of, leave the flags unchanged and
        // skip the activity cast.
        if (resultCode == Activity.RESULT_CANCELED)
            return;

        MainNavigationActivity activity = ((MainNavigationActivity) getActivity());

        switch (requestCode) {
            // These are the login request codes used by book (47802), onBookClick (47803) and
            // openRecurringBooking (47804), and all three are handled the same way. On success,
            // auto-booking is armed so the next showPaidClasses clicks the primary button; the
            // pending flag lets the sign-up check on resume load even when mobile sign-up is off.
            case 47802:
            case 47803:
            case 47804:
                if (resultCode == Activity.RESULT_OK) {
                    View root = getView();
                    if (root != null) {
                        Snackbar.make(root, R.string.now_you_are_logged_in, Snackbar.LENGTH_SHORT).show();
                    }
                    activity.onLoggedIn();
                    mResumePending = true;
                    mAutoBook = true;
                }
                break;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case RC_LOCATION_PERMISSION:
                // Only a granted location permission registers the geofence. A denial does nothing
                // further.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    registerGeofence();
                }
                break;
            case RC_ADD_REMINDER:
                boolean isGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (isGranted) {
                    // addClassesToCalendar stored this list in the arguments before asking for the
                    // permission. Passing false means the calendar result does not navigate back.
                    // The analytics event records the outcome whether granted or not.
                    ArrayList<ClassTypeObject> reminderObjects = getArguments().getParcelableArrayList("CalendarHelper.SAVED_PERMISSION_OBJECT");
                    addClassesToCalendar(reminderObjects,false);
                }
                AnalyticsTracker.getInstance().trackEvent("(Permissions)", "Calendar permission accepted",isGranted);
                break;
            default:
                // Other request codes are passed on to the base implementation.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
    }

    private void refreshDetails() {

        // The gym from the AppSession singleton must be non-null here. The settings and location
        // settings may be null.
        GymSettings gymSettings = AppSession.getInstance(getActivity()).getGym().getSettings();
        LocationMBOSettings locationSettings = AppSession.getInstance(getActivity()).getLocationSettings();

        boolean isClassCanceled = mClass.isCancelled();

        // Without location settings, substitute teachers are not shown in red.
        final boolean showSubInRed = locationSettings != null && locationSettings.getSubsInRed();

        SpannableStringBuilder description = new SpannableStringBuilder();

        // The description is built in a fixed order: the cancelled notice, the location (only for
        // multi-location sessions), the prerequisite notes, then the bold description title and
        // the class description.
        if (isClassCanceled) {
            description.append(getString(R.string.class_has_been_canceled)).append("\n");
        }

        if (!getApp().getSession().isSingleLocation()) {
            description.append(Html.fromHtml(getString(R.string.class_location, mClass.getLocation().getName()))).append("\n");
        }

        if (!StringUtils.isEmpty(mClass.getPrerequisiteNotes())) {
            // The extra newline adds a blank line before the notes only when something is already
            // above them.
            description.append(description.length() > 0 ? "\n" : "");
            description.append(Html.fromHtml(String.format("<b>%1$s</b>", getString(R.string.prerequisiteNotesTitle))));
            description.append("\n");
            description.append(Html.fromHtml(mClass.getPrerequisiteNotes()));
            description.append("\n");
        }

        // Makes sure a blank line separates the title from whatever comes before it. Example: a
        // cancelled class at a single location with no notes gives the notice, a newline, another
        // newline, then the title.
        if (description.length() > 0) {
            description.append("\n");
        }

        description.append(Html.fromHtml(String.format("<b>%1$s</b>", getString(R.string.classDescriptionTitle))));
        description.append("\n");
        description.append(Html.fromHtml(mClass.getDescription()));


        // LinkMovementMethod makes links in the HTML description tappable.
        mDetailsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mDetailsTextView.setText(description);

        mAppointmentDetailViewHolder.bindTitle(mClass, gymSettings, showSubInRed);
        mAppointmentDetailViewHolder.bindInfo(mClass, gymSettings, showSubInRed);

        // updateActionButton runs before setButtonsEnabled, so the enabled state worked out below
        // overrides the setEnabled calls inside the switch. Example: a full class ends with all
        // four views disabled, whatever branch was taken.
        updateActionButton(mClass);

        // Enabled unless the class is full or cancelled. A null class counts as enabled.
        boolean isEnabled = true;
        if (mClass != null) {
            isEnabled = !mClass.isFull();
        }
        if (isClassCanceled) {
            isEnabled = false;
        }

        setButtonsEnabled(isEnabled);
    }

    private void setButtonsEnabled(boolean enabled) {
        // The view holder, the description and both buttons always share one enabled state.
        mAppointmentDetailViewHolder.setEnabled(enabled);
        mDetailsTextView.setEnabled(enabled);
        mPrimaryButton.setEnabled(enabled);
        mSecondaryButton.setEnabled(enabled);
    }

    private void updateActionButton(final ClassTypeObject bookable) {
        // Each refresh starts from a visible primary button and a hidden secondary button, so a
        // secondary button set up for a previous action type does not remain.
        mPrimaryButton.setVisibility(View.VISIBLE);
        mSecondaryButton.setVisibility(View.GONE);

        if (bookable == null) {
            return;
        }

        GymSettings settings = AppSession.getInstance(getActivity()).getGym().getSettings();
        // Missing settings count as live edit off.
        boolean enableLiveEdit = (settings != null && settings.getEnableLiveEdit());
        // Either the raw status id, or 11 or 13 as chosen by getActionType.
        final int type = getActionType(bookable, settings);

        // Update the action button
        switch (type) {
            // Every id in this group shows the sign-up label on a success-coloured button. How a
            // click books depends on live edit.
            case 1:
            case 3:
            case 4:
            case 7:
            case 8:
            case 10:
            case 15:
            case 18:
            case 20:
                mPrimaryButton.setText(R.string.class_signup_button);
                ButtonStyler.applyColor(mPrimaryButton, ContextCompat.getColor(getContext(), R.color.successAction));

                // With live edit, the button takes the live edit button name and goes through
                // onBookClick, which logs in or starts the client lookup. No recurring-booking
                // button is set up in this branch.
                if (enableLiveEdit) {
                    GymLiveEdit liveEdit = mAppSession.getGym().getLiveEdit();
                    mPrimaryButton.setText(liveEdit.getButtonName());
                    mPrimaryButton.setOnClickListener(this::onBookClick);
                } else {

                    // The recurring-booking button appears only when recurring reservations are
                    // on, the type is not 18 and the bookable is not an Enrollment.
                    if (settings != null && settings.isRecurringReservations() && type != 18) {
                        ButtonStyler.applyColor(mSecondaryButton, ContextCompat.getColor(getContext(), R.color.neutralAction));
                        mSecondaryButton.setText(R.string.class_signup_book_recurring_classes);
                        mSecondaryButton.setVisibility(bookable instanceof Enrollment ? View.GONE : View.VISIBLE);
                        mSecondaryButton.setOnClickListener(this::onRecurringBookingClick);
                    }

                    mPrimaryButton.setEnabled(true);
                    mPrimaryButton.setOnClickListener(b -> onBookClassClick(bookable, b));
                }
                break;
            // The waitlist label still calls book. For status 6, book sends the booking with the
            // waitlist flag set.
            case 6:
            case 17:
                mPrimaryButton.setText(R.string.class_waitlist_button);
                mPrimaryButton.setEnabled(true);

                ButtonStyler.applyColor(mPrimaryButton, ContextCompat.getColor(getContext(), R.color.successAction));
                mPrimaryButton.setOnClickListener(b -> onWaitlistClick(bookable, b));
                break;
            // Shows the full label with the button disabled, although setButtonsEnabled later sets
            // the final enabled state.
            case 5:
            case 19:
                mPrimaryButton.setText(R.string.class_signup_button_full);
                mPrimaryButton.setEnabled(false);
                break;
            // Type 13 comes from getActionType for status 4 while the client is on the waitlist.
            // The click asks for confirmation before removing the entry.
            case 13:
                mPrimaryButton.setText(R.string.class_cancel_waitlist_button);
                mPrimaryButton.setEnabled(true);

                ButtonStyler.applyColor(mPrimaryButton, ContextCompat.getColor(getContext(), R.color.cancelAction));
                mPrimaryButton.setOnClickListener(b -> onWaitlistRemoveClick(b));
                break;
            // Type 11 is also what getActionType returns when sign-up is disabled for this kind of
            // object. A null disable flag counts as false, so by default the button adds the class
            // to the calendar.
            case 9:
            case 11:

                // If adding to the calendar is disabled, show the sign up button instead
                boolean disableAddToCalendar = (settings != null && settings.getDisableAddToCalendar() != null
                        && settings.getDisableAddToCalendar());
                if (!disableAddToCalendar) {
                    mPrimaryButton.setText(R.string.class_add_to_calendar);
                    mPrimaryButton.setVisibility(View.VISIBLE);

                    ButtonStyler.applyColor(mPrimaryButton, ContextCompat.getColor(getContext(), R.color.successAction));
                    mPrimaryButton.setEnabled(true);
                    mPrimaryButton.setOnClickListener(this::onAddToCalendarClick);
                } else {
                    mPrimaryButton.setText(R.string.class_signup_button);
                    mPrimaryButton.setOnClickListener(b -> onSignUpClick(bookable, b));
                    mPrimaryButton.setEnabled(true);
                }
                break;
            // The cancel status is requested only while mCancelStatus is null.
            // onCancelStatusLoaded stores it before refreshing, so the refresh it triggers does
            // not ask again. The request reads the first visit, so these types need at least one
            // visit.
            case 2:
            case 12:
            case 14:
            case 16:
                // Fetch cancellable flag
                if (mCancelStatus == null) {
                    getDialogHelper().showProgress();
                    mClassBookingPresenter.loadCancelStatus(mClass.getVisits()[0].getSiteVisitId(), mClass.getLocation().getSiteId(), this);
                }
                mPrimaryButton.setText(R.string.class_cancel_button);
                mPrimaryButton.setEnabled(true);

                ButtonStyler.applyColor(mPrimaryButton, ContextCompat.getColor(getContext(), R.color.cancelAction));
                mPrimaryButton.setOnClickListener(b -> onCancelClick(bookable, type, b));

                // Self check-in is offered only for classes with a set time.
                if (!bookable.isClassTimeTBD()) {
                    boolean inCheckInWindow = (settings != null && settings.getSelfCheckinAlarmMin() != null);
                    // The window defaults to 10 minutes when the setting is missing. Example: a
                    // 30-minute setting with the class starting in 20 minutes gives 1,200,000 ms <
                    // 1,800,000 ms, so the window is open.
                    int minutesWindow = inCheckInWindow ? settings.getSelfCheckinAlarmMin() : 10;
                    // The variable is reused: it first says whether the setting exists, then holds
                    // the real time test. A class that has already started has a negative
                    // difference and so also counts as inside the window. The product is int
                    // arithmetic and stays exact up to 35,791 minutes.
                    inCheckInWindow = (mClass.getStartDate().getTime() - System.currentTimeMillis() < minutesWindow * 60 * 1000);
                    Visit firstVisit = mClass.getVisits()[0];
                    if (mAppSession.isSelfCheckInEnabled()
                            && inCheckInWindow
                            && type != 16
                            && !firstVisit.isSignedIn()) {
                        mSecondaryButton.setText(R.string.class_check_me_in_button);
                        ButtonStyler.applyColor(mSecondaryButton, ContextCompat.getColor(getContext(), R.color.successAction));
                        mSecondaryButton.setVisibility(View.VISIBLE);
                        // The handler calls selfCheckIn, which sends selfSignIn for the class's
                        // visits. showVisit then replaces the visits with the returned one and
                        // rebuilds the buttons.
                        mSecondaryButton.setOnClickListener(b -> onCheckInClick(b));
                    }
                }
                break;
            // Any other status shows the sign-up label, and book decides from mClass's status
            // whether to book or to show an error.
            default:
                mPrimaryButton.setText(R.string.class_signup_button);
                mPrimaryButton.setOnClickListener(b -> onDefaultClick(bookable, b));
                mPrimaryButton.setEnabled(true);

                break;
        }
    }

    /** Click handlers */
    private void onBookClick(View b) {
        // When logged out, the login result returns under 47803 and arms auto-booking. Otherwise
        // the progress dialog stays up until a presenter callback hides it.
        if (!SessionManager.isUserLoggedIn()) {
            mResumePending = true;
            ActivityNavigator.startLogin(this, 47803);
        } else {
            getDialogHelper().showProgress(R.string.progress_dialog_processing_message);
            mClassBookingPresenter.startClientLookup();
        }
    }

    private void onRecurringBookingClick(View b) {
        openRecurringBooking();
    }

    private void onBookClassClick(ClassTypeObject bookable, View b) {
        book(bookable);
    }

    private void onWaitlistClick(ClassTypeObject bookable, View b) {
        book(bookable);
    }

    private void onSignUpClick(ClassTypeObject bookable, View b) {
        book(bookable);
    }

    private void onDefaultClick(ClassTypeObject bookable, View b) {
        book(bookable);
    }

    private void onCancelClick(ClassTypeObject bookable, int type, View b) {
        // A bookable with no visits ignores the click.
        if (bookable.getVisits().length > 0) {
            // Status 12 shows an error instead of cancelling. With a gym phone number, the call-us
            // sentence and a newline come before the not-allowed text. Without one, only the
            // not-allowed text is shown.
            if (bookable.getStatus().getId() == 12) {
                String phoneNumber = mAppSession.getGym().getContact().getPhone();
                String message = phoneNumber != null && !phoneNumber.isEmpty()
                        ? getString(R.string.class_cancel_not_allowed_call_us, phoneNumber) + "\n" : "";
                message += getString(R.string.class_cancel_not_allowed);
                ErrorMessage error = new ErrorMessage(message);
                getDialogHelper().showError(error);
            } else {
                // Late cancellation starts from type 14. For status 16 with a loaded cancel
                // status, that status decides instead: CANCELLABLE_LATE gives a late cancel, and
                // any other value gives a normal one.
                boolean isLateCancel = type == 14;
                if (bookable.getStatus().getId() == 16 && mCancelStatus != null) {
                    isLateCancel = mCancelStatus == VisitCancelStatus.CANCELLABLE_LATE;
                }
                // The first visit's site visit id is the one cancelled.
                confirmCancel(bookable.getVisits()[0].getSiteVisitId(), isLateCancel);
            }
        }
    }

    private void onCheckInClick(View b) {
        selfCheckIn();
    }

    private void onWaitlistRemoveClick(View b) {
        confirmRemoveWaitlist();
    }

    private void onAddToCalendarClick(View b) {
        addToCalendar(mClass);
    }

    @Override
    public void onDismiss(DialogInterface d) {
        // The share intent is built from mAppSession, which onResume sets, so sharing works only
        // after the first resume.
        Intent intent = ShareUtils.createShareIntent(getActivity(), mAppSession, mClass);
        getActivity().startActivity(intent);

        // Analytics
        AnalyticsTracker.getInstance().trackEvent("(Sharing) | Class shared");
    }

    /** End of Click handlers */

    private int getActionType(ClassTypeObject classObject, GymSettings settings) {
        // Worked example: an Enrollment with the workshops sign-up setting null counts as disabled
        // and gets 11. A non-Enrollment with mobile sign-up on and status 4 while on the waitlist
        // gets 13. Anything else gets its status id.
        boolean isAppointment = classObject instanceof Enrollment;
        boolean mobileSignupEnabled = settings != null
                && settings.isAllowMobileSignup() != null
                && settings.isAllowMobileSignup();
        boolean allowWorkshopsEnable = settings != null
                && settings.isAllowWorkshopsSignUp() != null
                && settings.isAllowWorkshopsSignUp();
        // && binds tighter than ||, so each kind of object is checked against its own setting
        // only.
        if ((isAppointment && !allowWorkshopsEnable) ||
                !isAppointment && !mobileSignupEnabled) {
            return 11;
        }
        else if (classObject.getStatus().getId() == 4 && classObject.onTheWaitlist()) {
            return 13;
        } else {
            return classObject.getStatus().getId();
        }
    }

    protected void openCheckoutScreen() {
        // Opens LiveEditFragment with the gym's live edit configuration plus the class id, class
        // type id and client id.
        GymLiveEdit gymLiveEdit = mAppSession.getGym().getLiveEdit();

        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        activity.navigateTo(LiveEditFragment.newInstance(gymLiveEdit, mClass.getId(),
                mClass.getClassTypeId(), mAppSession.getClientId()));
    }

    /**
     * Open add class to calendar action
     */
    protected void addToCalendar(ClassTypeObject classObject) {
        // The list holds one class. Passing true makes onCalendarDialogResult navigate back once
        // the calendar dialog answers.
        ArrayList<ClassTypeObject> classList = new ArrayList<>();
        classList.add(classObject);
        addClassesToCalendar(classList, true);
    }

    protected void openRecurringBooking() {
        // When logged out, the login result returns under 47804. When logged in, the recurring
        // booking screen for mClass opens.
        if (!SessionManager.isUserLoggedIn()) {
            mResumePending = true;
            ActivityNavigator.startLogin(this, 47804);
        } else {
            MainNavigationActivity activity = (MainNavigationActivity) getActivity();
            activity.navigateTo(ActivityNavigator.createRecurringBooking(mClass));
        }
    }

    protected void book(ClassTypeObject classObject) {
        if (!SessionManager.isUserLoggedIn()) {
            mResumePending = true;
            ActivityNavigator.startLogin(this, 47802);
        } else {
            GymSettings settings = AppSession.getInstance(getActivity()).getGym().getSettings();
            // The switch reads mClass's status while the id comes from classObject. The callers
            // pass the bookable that updateActionButton received, which is mClass.
            switch (mClass.getStatus().getId()) {
                // Statuses 1 and 15 book directly and status 6 books onto the waitlist. Both show
                // the progress dialog through bookClass.
                case 1:
                case 15:
                    bookClass(classObject.getId(), false);
                    break;
                case 6:
                    bookClass(classObject.getId(), true);
                    break;
                // Statuses 3, 7, 10 and 4 do not call the presenter. Each one records its
                // prerequisite type and shows its own error text.
                case 3:
                    AnalyticsTracker.getInstance()
                            .trackEvent("(Booking) | Prerequisite Error", "Prerequisite type", "Booked at this time");
                    ErrorMessage clientAlreadyBookedError = new ErrorMessage(
                            getString(R.string.class_error_client_already_booked));
                    getDialogHelper().showError(getString(R.string.dialog_error_title), clientAlreadyBookedError);
                    break;
                case 7:
                    AnalyticsTracker.getInstance()
                            .trackEvent("(Booking) | Prerequisite Error", "Prerequisite type", "Waitlist Restriction");
                    ErrorMessage clientOnWaitlistError = new ErrorMessage(
                            getString(R.string.class_error_client_already_in_waitlist));
                    getDialogHelper().showError(getString(R.string.dialog_error_title), clientOnWaitlistError);
                    break;
                case 10:
                    AnalyticsTracker.getInstance()
                            .trackEvent("(Booking) | Prerequisite Error", "Prerequisite type", "Prerequisite not met");
                    ErrorMessage clientPrereqsMissingError = new ErrorMessage(
                            getString(R.string.class_error_client_dont_meet_prereqs));
                    getDialogHelper().showError(getString(R.string.dialog_error_title), clientPrereqsMissingError);
                    break;
                case 4:
                    ErrorMessage clientOutOfScheduleWindow = new ErrorMessage(
                            getString(R.string.class_error_outside_schedule_window));
                    getDialogHelper().showError(getString(R.string.dialog_error_title), clientOutOfScheduleWindow);
                    AnalyticsTracker.getInstance()
                            .trackEvent("(Booking) | Prerequisite Error", "Prerequisite type", "Scheduling Window");
                    break;
                case 8:
                case 17:
                    AnalyticsTracker.getInstance()
                            .trackEvent("(Booking) | Prerequisite Error", "Prerequisite type", "Active pricing option");
                    // Needs non-null settings. When the buy-services tab is on and AppConfig does
                    // not restrict purchases, the client lookup starts as in onBookClick.
                    // Otherwise, an error says there are no payment options.
                    final boolean enableBuyServicesTab = settings.getEnableBuyServicesTab();
                    if (enableBuyServicesTab && !AppConfig.RESTRICT_SERVICE_PURCHASE) {
                        // Buy option allowed
                        getDialogHelper().showProgress(R.string.progress_dialog_processing_message);
                        mClassBookingPresenter.startClientLookup();
                    } else {
                        ErrorMessage needActivateError = new ErrorMessage(getString(R.string.class_error_no_payment_options));
                        getDialogHelper().showError(getString(R.string.dialog_error_title), needActivateError);
                    }
                    break;
                // An unhandled status shows the call-to-sign-up message and is tracked as
                // "Unknown".
                default:
                    AnalyticsTracker.getInstance()
                            .trackEvent("(Booking) | Prerequisite Error", "Prerequisite type", "Unknown");
                    ErrorMessage unknownIssue = new ErrorMessage(
                            getString(R.string.action_call_to_sign_up));
                    getDialogHelper().showError(getString(R.string.dialog_error_title), unknownIssue);
                    break;
            }
        }
    }

    private void showActivateAccountDialog() {
        // The progress dialog from the pending request is hidden before the activation dialog
        // appears.
        getDialogHelper().hideProgress();
        DialogHelper.showActivateAccountDialog(getFragmentManager(), getTag(), DIALOG_TAG_ACTIVATE_ACCOUNT);
    }

    /**
     *
     * Alert dialog buttons tap handler
     */
    @Override
    public void onDialogButton(AlertDialogFragment dialog, String tag, int buttonAction) {
        // Only the positive button of the required-fields dialog navigates. Other buttons are just
        // logged.
        if (DIALOG_TAG_REQUIRED_FIELDS.equals(tag)) {
            switch (buttonAction) {
                case AlertDialogFragment.BUTTON_POSITIVE:
                    if (getActivity() instanceof MainNavigationActivity) {
                        ((MainNavigationActivity)getActivity()).navigateTo(ActivityNavigator.requiredFieldsScreen());
                    }
                    break;
                default:
                    AppLog.debug("Dialog tapped on button %d", buttonAction);
                    break;
            }
        } else if (DIALOG_TAG_BILLING_INFO.equals(tag)) {
            switch (buttonAction) {
                case AlertDialogFragment.BUTTON_POSITIVE:
                    if (getActivity() instanceof MainNavigationActivity) {
                        ((MainNavigationActivity)getActivity()).navigateTo(ActivityNavigator.billingInfoScreen());
                    }
                    break;
            }
        } else if (DIALOG_TAG_ACTIVATE_ACCOUNT.equals(tag)) {
            // The neutral button of the activation dialog requests verification. Both callbacks
            // hide the progress dialog before showing the message or the error.
            switch (buttonAction) {
                case AlertDialogFragment.BUTTON_NEUTRAL:
                    getDialogHelper().showProgress();
                    mClassBookingPresenter.onVerificationRequested(new LoginPresenter.MessageCallback() {
                        @Override
                        public void onMessage(String message) {
                            getDialogHelper().hideProgress();
                            DialogHelper.showMessageDialog(getFragmentManager(), getContext(), message, getTag());
                        }

                        @Override
                        public void onError(Exception exception) {
                            getDialogHelper().hideProgress();
                            getDialogHelper().showError(exception);
                        }
                    });
                    break;
            }
        }
    }

    private void openPosServices(ClassTypeObject bookable) {
        Intent intent;

        // With a null bookable, the services screen receives empty arguments.
        Bundle args = new Bundle();
        if (bookable != null)
            args.putParcelable("POSServicesFragment.ARG_CLASS", bookable);

        intent = ActivityNavigator.createPosServicesIntent(getContext(), args);
        startActivity(intent);
    }

    /**
     * Remove waitlist functionality group
     */
    protected void confirmRemoveWaitlist() {
        // The class name fills in the warning. Only the positive button goes on to remove the
        // waitlist entry.
        String msg = getString(R.string.class_remove_waitlist_warning_msg, mClass.getName());
        String confirmTitle = getString(R.string.dialog_attention_title);
        getDialogHelper().showConfirmation(confirmTitle, msg, this::onWaitlistRemoveConfirmed);
    }

    private void onWaitlistRemoveConfirmed(DialogInterface d, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The waitlist id comes from mClass, not from the bookable.
                cancelWaitlist(mClass.getWaitlistID());
                break;
        }
    }

    /**
     * Make remove waitlist calls
     */
    protected void cancelWaitlist(int visitId) {
        getDialogHelper().showProgress(R.string.progress_dialog_processing_message);
        // The request goes through cancelVisit, and onVisitCancelled or showCancelError hides the
        // progress dialog.
        mClassBookingPresenter.cancelVisit(visitId);
    }

    /**
     * Cancel class methods
     */
    protected void confirmCancel(final long visitId, final boolean lateCancel) {
        // The late-cancel warning is chosen when lateCancel is true, so the user sees which kind
        // of cancellation is about to be sent.
        String msg = lateCancel ?
                getString(R.string.class_late_cancel_warning_msg, mClass.getName())
                : getString(R.string.class_cancel_warning_msg, mClass.getName());
        String confirmTitle = getString(R.string.dialog_attention_title);
        // The lambda captures the visit id and the late flag, so the confirmed cancel uses exactly
        // the values shown in the warning.
        getDialogHelper().showConfirmation(confirmTitle, msg, (d, which) -> onCancelConfirmed(visitId, lateCancel, d, which));
    }

    private void onCancelConfirmed(long visitId, boolean lateCancel, DialogInterface d, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                cancelVisit(visitId, lateCancel);
                break;
        }
    }

    protected void cancelVisit(long visitId, boolean lateCancel) {
        // onEnrollmentCancelled or showCancelError is the callback that clears this progress
        // dialog.
        mClassBookingPresenter.cancelEnrollment(visitId, lateCancel);
        getDialogHelper().showProgress(R.string.progress_dialog_processing_message);
    }

    /**
     * Book class method
     */
    protected void bookClass(final Integer classId, final boolean waitlist) {
        getDialogHelper().showProgress(R.string.progress_dialog_processing_message);
        // The waitlist flag is passed through unchanged: book sends true only for status 6.
        mClassBookingPresenter.setBookingTarget(classId, waitlist);
    }

    /**
     * Check to see if sign up is allowed before booking
     */
    protected void checkSignUp(ClassTypeObject classObject) {
        // Runs on resume and after each booking or cancellation result. A null mobile sign-up
        // setting counts as off, so without a pending login nothing is loaded. The settings object
        // itself must be non-null here.
        GymSettings settings = AppSession.getInstance(getActivity()).getGym().getSettings();
        boolean mobileSignupEnabled = settings.isAllowMobileSignup() != null
                && settings.isAllowMobileSignup();
        if (mobileSignupEnabled || mResumePending) {
            getDialogHelper().showProgress(R.string.progress_dialog_checking_sign_up_message);
            mClassBookingPresenter.loadFavoriteClasses(classObject.getId());
        }
    }

    /**
     * View interface
     */
    @Override
    public void onError(Exception e) {
        // The tags record the class id, whether it is waitlistable and the exception message.
        // HashMap accepts a null message.
        Map<String, String> analyticstags = new HashMap<>();
        analyticstags.put("classID", String.valueOf(mClass.getId()));
        analyticstags.put("isWaitList", String.valueOf(mClass.isWaitlistable()));
        analyticstags.put("ErrorMessage", e.getMessage());

        AnalyticsTracker.getInstance().trackEvent("CrossRegionalAddClientsToClasses", analyticstags);

        AnalyticsTracker.getInstance().trackEvent("(Booking) | Server Error");
        // Volley errors show the generic message. Every other exception is passed to showError.
        if (e instanceof VolleyError) {
            getDialogHelper().hideProgress();
            getDialogHelper().showGenericError();
        }
        else {
            getDialogHelper().hideProgress();
            getDialogHelper().showError(e);
        }
    }

    @Override
    public void onCancel() {
        // Show required fields dialog
        getDialogHelper().hideProgress();
        // The dialog carries DIALOG_TAG_REQUIRED_FIELDS, so its positive button opens the required
        // fields screen in onDialogButton.
        DialogHelper.showRequiredFieldsDialog(getFragmentManager(), getTag(), DIALOG_TAG_REQUIRED_FIELDS);
    }

    @Override
    public void onSuccess() {
        // Show billing info required
        getDialogHelper().hideProgress();
        // Tagged so that its positive button opens the billing info screen in onDialogButton.
        DialogHelper.showBillingInfoDialog(getFragmentManager(), getTag(), DIALOG_TAG_BILLING_INFO);
    }

    @Override
    public void showCancelError(Exception e) {
        getDialogHelper().hideProgress();
        getDialogHelper().showGenericError();
    }

    @Override
    public void onVisitCancelled() {
        Map<String, String> analyticstags = new HashMap<>();
        int classID = mClass.getId();
        // Read before the reset below, so analytics records the entry that was removed rather than
        // 0.
        int waitlistID = mClass.getWaitlistID();

        analyticstags.put("classID", String.valueOf(classID));
        analyticstags.put("waitlistEntryID", String.valueOf(waitlistID));

        getDialogHelper().hideProgress();
        // The waitlist id and position are cleared to 0 before the refresh, so the buttons are
        // worked out again from the updated class.
        mClass.setWaitlistID(0);
        mClass.setWaitlistPosition(0);
        refreshDetails();
        String msg = getString(R.string.dialog_has_been_removed_waitlist_message, mClass.getName());
        // Closing the confirmation runs checkSignUp to reload the class.
        getDialogHelper().showMessage(msg, (dialog, which) -> onWaitlistRemovedDismissed(dialog, which));

        // Analytics
        AnalyticsTracker.getInstance().trackEvent("RemoveWaitlist", analyticstags);
    }

    private void onWaitlistRemovedDismissed(DialogInterface dialog, int which) {
        checkSignUp(mClass);
    }

    @Override
    public void showScheduleError(Exception e) {
        getDialogHelper().hideProgress();
        getDialogHelper().showGenericError();
    }

    @Override
    public void onEnrollmentCancelled(boolean lateCanceled) {
        getDialogHelper().hideProgress();

        Map<String, String> analyticstags = new HashMap<>();
        analyticstags.put("classID", String.valueOf(mClass.getId()));
        analyticstags.put("lateCancel", String.valueOf(lateCanceled));

        ArrayList<ClassTypeObject> classes = new ArrayList<>();
        classes.add(mClass);
        AnalyticsTracker.getInstance().trackEvent("RemoveClientsFromClasses", analyticstags);
        DialogInterface.OnClickListener clickListener = (dialog, which) -> showCancelledDialog(dialog, which);
        FragmentActivity activity = getActivity();

        // With the calendar permission, the class is removed from the calendar and the cancelled
        // dialog is shown through the helper's callback. Without it, the listener is called
        // directly with a null dialog and 0, and checkSignUp reloads the class.
        if (activity != null && GeofenceChecker.CalendarPermissions.isGranted(activity)) {
            CalendarHelper.removeFromCalendar(activity, classes, clickListener);
        } else {
            clickListener.onClick(null, 0);
            checkSignUp(mClass);
        }
        if (mAppSession.isReminderEnabled()) {
            // The reminder is keyed by class id, reminder time, location name and end date. The
            // app name stands in for the location name when there is no current location.
            String gymName = getApp().getSession().getCurrentLocation() != null ? getApp().getSession().getCurrentLocation().getName() : getString(R.string.app_name);
            ReminderHelper.cancelReminder(getContext(), mClass.getId(), mAppSession.getReminderTime(), gymName, mClass.getEndDate());
        }

    }

    private void showCancelledDialog(DialogInterface dialog, int which) {
        String title = getString(R.string.dialog_success_title);
        String message = getString(R.string.dialog_class_has_been_canceled_message, mClass.getName());
        // Dismissing the success message runs checkSignUp.
        getDialogHelper().showMessage(title, message, (dialog1, which1) -> onCancelledDialogDismissed(dialog1, which1));
    }

    private void onCancelledDialogDismissed(DialogInterface dialog, int which) {
        checkSignUp(mClass);
    }

    @Override
    public void onBooked(long classId) {
        // The booking callback may arrive after the fragment left its activity. getString would
        // then throw IllegalStateException, so the method returns first.
        if (isDetached() || !isAdded()) {
            return;
        }

        // Clear progress for sign up dialog, display success
        getDialogHelper().hideProgress();

        Map<String, String> analyticstags = new HashMap<>();
        // The value recorded under "classID" is the class id passed in.
        analyticstags.put("classID", String.valueOf(classId));

        ArrayList<ClassTypeObject> classes = new ArrayList<>();
        classes.add(mClass);

        CharSequence addReminderString = getString(R.string.booking_add_reminder);
        CharSequence closeString = getString(R.string.close);
        // Labels for the success dialog: close, add reminder and no third label.
        // onBookedDialogClick handles the neutral and positive buttons.
        SparseArray<CharSequence> buttonTitles = DialogHelper.buttonLabels(closeString, addReminderString, null);
        DialogInterface.OnClickListener clickListener = (dialog, which) -> onBookedDialogClick(classes,dialog, which);

        String message = getString(R.string.dialog_now_you_registered_message, mClass.getName());

        // The reload starts before the success message, so the buttons update behind the dialog.
        checkSignUp(mClass);

        getDialogHelper().showMessage(message, buttonTitles, clickListener,this); // show success to user

        // Uses the same keys as cancelReminder in onEnrollmentCancelled, with the same fallback
        // name.
        if (mAppSession.isReminderEnabled()) {
            String gymName = getApp().getSession().getCurrentLocation() != null ? getApp().getSession().getCurrentLocation().getName() : getString(R.string.app_name);
            ReminderHelper.scheduleReminder(getContext(), mClass.getId(), mAppSession.getReminderTime(), gymName, mClass.getEndDate());
        }


        // Analytics
        AnalyticsTracker.getInstance().trackEvent("CrossRegionalAddClientsToClasses", analyticstags);
    }

    private void onBookedDialogClick(ArrayList classes, DialogInterface dialog, int which) {
        switch (which) {
            // The neutral button registers the geofence, first asking for the location permission
            // if needed. After a grant, onRequestPermissionsResult registers it.
            case DialogInterface.BUTTON_NEUTRAL:
                FragmentActivity activity = getActivity();
                if (activity != null && !GeofenceChecker.CalendarPermissions.hasLocationPermission(activity)) {

                    // When the system says a rationale should be shown, an explanation dialog
                    // comes first and only its confirmation asks for the permission.
                    if (shouldShowRequestPermissionRationale(GeofenceChecker.CalendarPermissions.getLocationPermission())) {
                        String title = getString(R.string.permissions_request_title);
                        String msg = getString(R.string.permissions_request_location, getString(R.string.app_name));
                        getDialogHelper().showPermissionRationale(title,msg, FontAwesomeIcons.fa_location_arrow, R.color.primaryAction,dialog1 -> requestLocationPermission(dialog1));
                    } else {
                        requestPermissions(new String[]{GeofenceChecker.CalendarPermissions.getLocationPermission()},
                                RC_LOCATION_PERMISSION);
                    }
                } else {
                    registerGeofence();
                }
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // The positive button adds the booked class to the calendar. false keeps the user
                // on this screen afterwards.
                addClassesToCalendar(classes,false);
                break;
        }
    }

    private void requestLocationPermission(DialogInterface dialog1) {

        // The rationale dialog is not used. It only triggers the same request as the direct path.
        requestPermissions(new String[]{GeofenceChecker.CalendarPermissions.getLocationPermission()},
                RC_LOCATION_PERMISSION);
    }

    @Override
    public void onWaitlisted(long classId) {
        getDialogHelper().hideProgress();

        Map<String, String> analyticstags = new HashMap<>();
        analyticstags.put("classID", String.valueOf(classId));

        checkSignUp(mClass);

        String msg = getString(R.string.dialog_client_added_to_wait_list_message, mClass.getName());
        // The waitlist confirmation has no click listener, and checkSignUp was already started
        // above.
        getDialogHelper().showMessage(msg, null);

        // Analytics
        AnalyticsTracker.getInstance().trackEvent("CrossRegionalWaitlistClientsToClasses", analyticstags);
    }

    @Override
    public void showLoadError(Exception e) {
        getDialogHelper().hideProgress();

        getDialogHelper().showGenericError();
    }

    @Override
    public void showPaidClasses(ClassTypeObject[] enrollments) {
        // Called with the classes loaded by checkSignUp. An empty array is treated as a server
        // data error.
        getDialogHelper().hideProgress();

        // Set current visible enrollment
        if (enrollments.length > 0) {
            if (mClass != null) {
                // The update is done on the existing mClass, so the click handlers that captured
                // it as bookable still point to the current object.
                mClass.updateClassObject(enrollments[0]);
            } else {
                mClass = enrollments[0];
            }
            refreshDetails();

            //see if we need to continue to auto book the class
            if (mAutoBook) {
                // performClick runs whatever handler updateActionButton just set for the new
                // status. mResumePending stays true so that the sign-up check after the booking
                // still loads.
                mResumePending = true;
                mAutoBook = false;
                mPrimaryButton.performClick();
            }
        } else {
            ErrorMessage error = new ErrorMessage(getString(R.string.server_data_error));
            getDialogHelper().showError(error);
        }
    }

    @Override
    public void onRetry() {
        // Shows the activation dialog, whose neutral button starts verification.
        showActivateAccountDialog();
    }

    private void selfCheckIn() {
        getDialogHelper().showProgress(R.string.progress_dialog_processing_message);
        // Every visit of the class is sent for sign-in. showVisit or showSignInError ends the
        // progress dialog.
        mClassBookingPresenter.selfSignIn(mClass.getVisits());
    }

    @Override
    public void showVisit(Visit visit) {
        // The class keeps only the returned visit, and the refresh hides the check-in button once
        // that visit is signed in.
        mClass.setVisits(new Visit[] { visit });
        refreshDetails();
        getDialogHelper().hideProgress();
    }

    @Override
    public void showSignInError(Exception e) {
        getDialogHelper().hideProgress();
        getDialogHelper().showGenericError();
    }

    @Override
    public void showClassSchedule(ClassSchedule schedule) {

    }

    @Override
    public void onClassesBooked(Integer[] classIds, boolean forceAddToWaitlist, AddClientsToClassesResponse addClientsToClassesResponse) {

    }

    @Override
    public void onReadyToBook() {
        // Bookable statuses either open the live edit checkout or start the booking. In both cases
        // the progress dialog stays up. Statuses 8 and 17 open the services screen, and any other
        // status just hides the progress dialog.
        switch (mClass.getStatus().getId()) {
            case 1:
            case 6:
            case 15:
            case 18:
            case 20:
                GymInfo gym = AppSession.getInstance(getActivity()).getGym();
                GymLiveEdit liveEdit = gym.getLiveEdit();
                boolean hasScheduleDirectUrl = liveEdit != null && !StringUtils.isEmpty(liveEdit.getScheduleDirectURL());
                // Live edit is skipped for a waitlistable class when the live edit config has a
                // schedule direct URL, and the normal booking is used instead.
                boolean badSignupReason = hasScheduleDirectUrl && mClass.isWaitlistable();
                if (gym.getSettings().getEnableLiveEdit() && !badSignupReason) {
                    openCheckoutScreen();
                } else {
                    mClassBookingPresenter.startBooking();
                }
                break;
            case 8:
            case 17:
                getDialogHelper().hideProgress();
                openPosServices(mClass);
                break;
            default:
                getDialogHelper().hideProgress();
                break;
        }
    }

    private void addClassesToCalendar(ArrayList<ClassTypeObject> classes, boolean lateCanceled) {
        FragmentActivity activity = getActivity();

        // Without the calendar permission, the list is stored in the arguments under the key that
        // onRequestPermissionsResult reads, and the permission is requested. With the permission,
        // or with no activity, the calendar helper runs right away.
        if (activity != null && !GeofenceChecker.CalendarPermissions.isGranted(activity)) {

            Bundle bundle = getArguments();

            // A fragment without arguments gets a new bundle, so the list can still be found after
            // the permission result.
            if (bundle == null) {
                bundle = new Bundle();
                setArguments(bundle);
            }

            bundle.putParcelableArrayList("CalendarHelper.SAVED_PERMISSION_OBJECT",classes);


            if (shouldShowRequestPermissionRationale(GeofenceChecker.CalendarPermissions.getCalendarPermission())) {
                String title = getString(R.string.permissions_request_title);
                String msg = getString(R.string.permissions_request_calendar, getString(R.string.app_name));
                getDialogHelper().showPermissionRationale(title,msg, FontAwesomeIcons.fa_calendar, R.color.primaryAction,dialog1 -> requestCalendarPermissions(dialog1));
            } else {
                requestPermissions(GeofenceChecker.CalendarPermissions.getCalendarPermissions(),
                        RC_ADD_REMINDER);
            }
        } else {
            // The lateCanceled flag is carried into the dialog callback, where true navigates
            // back.
            CalendarHelper.addToCalendar(getActivity(), classes, (dialog, which) -> onCalendarDialogResult(lateCanceled, dialog, which));
        }
    }

    private void requestCalendarPermissions(DialogInterface dialog1) {

        requestPermissions(GeofenceChecker.CalendarPermissions.getCalendarPermissions(),
                RC_ADD_REMINDER);
    }

    private void onCalendarDialogResult(boolean lateCanceled, DialogInterface dialog, int which) {
        // Only the add-to-calendar button path passes true. The booking and permission paths stay
        // on this screen.
        if (lateCanceled) {
            MainNavigationActivity activity = ((MainNavigationActivity) getActivity());
            activity.goBack();
        }
    }

    private void registerGeofence() {
        // An explicit intent to GeofenceRegistrationReceiver with ACTION_REGISTER asks it to
        // register the geofence.
        Intent intent = new Intent(getContext(), GeofenceRegistrationReceiver.class);
        intent.setAction(GeofenceRegistrationReceiver.ACTION_REGISTER);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onCancelStatusLoaded(VisitCancelModel visitCancelModel) {
        // The integer from the server is used as an ordinal of VisitCancelStatus: 0 gives the
        // first constant, and a value outside the range throws ArrayIndexOutOfBoundsException. It
        // is stored before refreshDetails so the refresh does not request it again.
        mCancelStatus = VisitCancelStatus.values()[visitCancelModel.isCancellable];
        refreshDetails();
        getDialogHelper().hideProgress();
    }

    @Override
    public void onCancelError(Exception e) {
        // A failed cancel-status request leaves mCancelStatus null, so the next refresh of a
        // cancel type asks again.
        getDialogHelper().hideProgress();
        getDialogHelper().showError(e);
    }


    @Override
    public Map<String, Object> saveState() {
        HashMap<String, Object> dependencyMap=new HashMap<>();

        // The presenter is stored under its runtime class's simple name for restoreState to pick
        // up.
        dependencyMap.put(mClassBookingPresenter.getClass().getSimpleName(),mClassBookingPresenter);

        return dependencyMap;
    }

    @Override
    public void restoreState(@NonNull Map<String, Object> dependencyMap) {
        // The lookup key is the simple name of ClassBookingPresenter itself, while saveState() stores
        // under the runtime class's simple name. The two match only when the instance is exactly
        // that class. A missing entry leaves mClassBookingPresenter null.
        mClassBookingPresenter=(ClassBookingPresenter)dependencyMap.get(ClassBookingPresenter.class.getSimpleName());
    }
}
