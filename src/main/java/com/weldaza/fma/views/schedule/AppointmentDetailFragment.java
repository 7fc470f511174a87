/*
 * Shows one appointment and lets the user book it or cancel it. The item arrives in the arguments
 * as a schedule item, an existing visit, or an appointment still waiting on checkout, and saved
 * state overrides these when the fragment is re-created. An AppointmentBookingDomain presenter
 * does the remote work and answers through the listener methods here. Those methods update shared
 * fields: the offered start times, the chosen start, the notes and the cancel status.
 * refreshDisplay turns these fields into the header, the detail rows and the action button.
 * onCreate must run before onCreateView, and onResume then decides whether to resubmit after
 * checkout, load start times or just redraw.
 */
package com.weldaza.fma.views.schedule;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;

import app.logging.AppLog;

import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.domain.view.AppointmentBookingDomain;
import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.domain.view.VisitCancelPresenter;
import com.weldaza.fma.errors.ErrorMessage;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.Time;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReservationCellInfo;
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
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.pos.adapters.ReservationCellAdapter;
import com.weldaza.fma.views.dialogs.AlertDialogFragment;
import com.weldaza.fma.views.dialogs.CheckoutSuccessDialog;
import com.weldaza.fma.views.dialogs.NotesDialog;
import com.weldaza.fma.views.dialogs.NumberPickerDialog;
import com.weldaza.fma.views.schedule.viewholders.AppointmentDetailViewHolder;
import com.weldaza.hardcorepilates.R;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.galrelor.domain.VisitCancelStatus;
import com.galrelor.domain.apiModels.VisitCancelModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppointmentDetailFragment extends BaseFragment implements AdapterView.OnItemClickListener, AppointmentBookingDomain.AppointmentBookingListener, VisitCancelPresenter.VisitCancelListener, AppointmentCallbacks.AppointmentListener, AlertDialogFragment.OnDialogButtonListener {


    private static final String ARGS_SCHEDULE_ITEM = "ScheduleAppointmentDetailFragment.ARGS_SCHEDULE_ITEM";
    private static final String ARGS_APPOINTMENT = "ScheduleAppointmentDetailFragment.ARGS_APPOINTMENT";
    private static final String ARGS_VISIT_ITEM = "ScheduleAppointmentDetailFragment.ARGS_VISIT_ITEM";
    private static final String SAVED_SCHEDULE_ITEM = "ScheduleAppointmentDetailFragment.SAVED_SCHEDULE_ITEM";
    private static final String SAVED_VISIT = "ScheduleAppointmentDetailFragment.SAVED_VISIT";
    private static final String SAVED_NOTES = "ScheduleAppointmentDetailFragment.SAVED_NOTES";
    private static final String SAVED_CANCEL_STATUS = "ScheduleAppointmentDetailFragment.SAVED_CANCEL_STATUS";
    private static final String SAVED_SCHEDULE_TIMES = "ScheduleAppointmentDetailFragment.SAVED_SCHEDULE_TIMES";
    private static final String SAVED_SELECTED_START_TIME = "ScheduleAppointmentDetailFragment.SAVED_SELECTED_START_TIME";
    /**
     * While a calendar permission request is open, addToCalendar keeps the appointment in the
     * fragment arguments under this key. onRequestPermissionsResult reads it back from there.
     */
    private static final String SAVED_PERMISSION_OBJECT = "CalendarHelper.SAVED_PERMISSION_OBJECT";
    /**
     * The appointment travels under this key in the bundle handed to the POS services screen by
     * onPaymentRequired.
     */
    private static final String ARG_POS_APPOINTMENT = "POSServicesFragment.ARG_APPOINTMENT";

    private static final String DIALOG_TAG_REQUIRED_FIELDS = "DIALOG_TAG_REQUIRED_FIELDS";
    private static final String DIALOG_TAG_BILLING_INFO = "DIALOG_TAG_BILLING_INFO";
    private static final String DIALOG_TAG_ACTIVATE_ACCOUNT = "DIALOG_TAG_ACTIVATE_ACCOUNT";
    private static final String CHECKOUT_SUCCESS_TAG = "ScheduleEnrollmentDetail.CHECKOUT_SUCCESS_TAG";

    private static final int REQUEST_CODE_LOGIN = 47805;
    private static final int REQUEST_CALENDAR_PERMISSIONS = 273;
    /**
     * This code and the next one are compared against the host activity's stored result code in
     * onResume, not against onActivityResult request codes.
     */
    private static final int REQUEST_CODE_ACTIVITY_NAVIGATION = 4095;
    private static final int REQUEST_CODE_CHECKOUT = 555;

    /**
     * Every time string in the rows and in the start time picker comes from this one short-style
     * format. Because of that, the picker's preselected value is the same text as one of its
     * entries.
     */
    private final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    private Button actionButton;

    private ScheduleItem scheduleItem;
    private Visit visit;
    private VisitCancelStatus cancelStatus;
    private List<ReservationCellInfo> cellInfos;
    private ReservationCellAdapter adapter;
    private AppointmentDetailViewHolder detailViewHolder;
    /**
     * Set when the arguments carry an appointment, or when onResume sees a navigation or checkout
     * result. onPause and onPaymentRequired clear it. While it is true, a payment-required answer
     * shows an error instead of opening checkout again.
     */
    private boolean awaitingCheckout = false;
    /**
     * Holds the offered start times, in picker order. An empty list means nothing is loaded yet. A
     * visit, or an appointment from the arguments, gives a single entry holding its own start.
     */
    private ArrayList<Time> availableTimes = new ArrayList<>();
    /**
     * Stays null until refreshDisplay or the time picker fills it. It is saved as epoch
     * milliseconds, with -1 standing for null.
     */
    private Date selectedStartTime;
    private String notes = "";

    //dialogs
    private NumberPickerDialog timeDialog;
    private NotesDialog notesDialog;

    /**
     * refreshDisplay copies the new text into the notes row if that row exists.
     */
    private void setNotes(String notes) {
        this.notes = notes;
        refreshDisplay();
    }

    /**
     * Kept in a field so refreshDisplay can attach it again to a notes dialog that is already
     * showing.
     */
    private NotesDialog.NotesListener notesListener = notes -> AppointmentDetailFragment.this.setNotes(notes);

    private NumberPickerDialog.ValueListener timeListener = new NumberPickerDialog.ValueListener() {
        @Override
        public void onValuePicked(NumberPicker picker, String item, int pos) {
            // pos indexes availableTimes because the picker's entries were built from that list,
            // in the same order, when the dialog was first created.
            AppointmentDetailFragment.this.selectedStartTime = availableTimes.get(pos).getDateTime();
            refreshDisplay();
        }
    };
    private AppSession sessionManager;


    /**
     * onCreate builds one only when none is set yet. restoreState can replace it with a retained
     * instance.
     */
    private AppointmentBookingDomain presenter;

    public AppointmentDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            scheduleItem = (ScheduleItem) args.getSerializable(ARGS_SCHEDULE_ITEM);
            visit = (Visit) args.getSerializable(ARGS_VISIT_ITEM);
            Appointment appointment = (Appointment) args.getSerializable(AppointmentDetailFragment.ARGS_APPOINTMENT);
            // An appointment in the arguments means the user is coming back with a booking that
            // still has to be submitted. onResume submits it because this flag is set.
            awaitingCheckout = appointment != null;
            if (awaitingCheckout) {
                fillFromAppointment(appointment);
                // Removed so that re-creating the fragment with the same arguments neither refills
                // the fields nor triggers another booking.
                getArguments().remove(ARGS_APPOINTMENT);
            }
        }

        if (presenter == null) {
            presenter = new AppointmentBookingDomain(this, getApp().getSession(), this);
        }
        // Saved state runs after the arguments, so on re-creation it overrides anything the
        // arguments or fillFromAppointment set.
        if(savedInstanceState != null) {
            scheduleItem = savedInstanceState.getParcelable(SAVED_SCHEDULE_ITEM);
            visit = savedInstanceState.getParcelable(SAVED_VISIT);
            availableTimes = savedInstanceState.getParcelableArrayList(SAVED_SCHEDULE_TIMES);
            notes = savedInstanceState.getString(SAVED_NOTES);
            long timeMillis = savedInstanceState.getLong(SAVED_SELECTED_START_TIME);
            selectedStartTime = timeMillis == -1 ? null : new Date(timeMillis);
            // The ordinal is written only when a status was known. The default -1 therefore leaves
            // cancelStatus null, and refreshDisplay asks the presenter again. This relies on
            // VisitCancelStatus keeping its declaration order.
            int cancelStatusOrdinal = savedInstanceState.getInt(SAVED_CANCEL_STATUS, -1);
            if(cancelStatusOrdinal >= 0)
                cancelStatus = VisitCancelStatus.values()[cancelStatusOrdinal];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // refreshDisplay and submitAppointment both read sessionManager, so neither may run before
        // this view has been created.
        sessionManager = getApp().getSession();
        View view = inflater.inflate(R.layout.fragment_appointment_detail, container, false);
        detailViewHolder = new AppointmentDetailViewHolder(this, view);

        actionButton = (Button) view.findViewById(R.id.appointment_button);
        // The detail background uses the theme color at 80% opacity.
        view.findViewById(R.id.classDetailBackground).setBackgroundDrawable(new ColorDrawable(ColorUtils.withAlpha(ContextCompat.getColor(getContext(), R.color.classDetailTextBackground), 0.8f)));

        actionButton.setOnClickListener(AppointmentDetailFragment.this::onActionButtonClicked);
        ButtonStyler.applyColor(actionButton, ContextCompat.getColor(getContext(), R.color.successAction));
        GymSettings settings = sessionManager.getGym() != null ? sessionManager.getGym().getSettings() : null;
        // The button is hidden only when the gym explicitly disallows appointment sign-up. A
        // missing gym, missing settings or an unset flag all leave it visible.
        if (settings != null && settings.getAllowAppointmentsSignUp() != null && !settings.getAllowAppointmentsSignUp()) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setVisibility(View.VISIBLE);
        }
        // The rows are built from scheduleItem, visit and notes, so onCreate must have filled them
        // first.
        setupCellList(view);

        //custom nav
        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        // The host must be a MainNavigationActivity. The share button sits in its custom
        // navigation bar, and onPause hides that bar again.
        activity.setCustomNavigation(R.layout.schedule_detail_custom_navigation);
        View actionNav = activity.getCustomNavigationView().findViewById(R.id.schedule_share);
        actionNav.setOnClickListener(AppointmentDetailFragment.this::onShareButtonClicked);

        return view;
    }

    private void onActionButtonClicked(View v) {
        submitAppointment();
    }

    private void onShareButtonClicked(View v) {
        shareAppointment();
    }

    @Override
    public void onResume() {
        super.onResume();

        // This pairs with the detach in onPause. The listener is set again on every resume.
        presenter.init();
        presenter.setListener(this);

        // Booking after a completed checkout runs only when this dialog hands control to
        // onCheckoutSuccess.
        CheckoutSuccessDialog checkoutSuccessDialog = DialogUtil.createCheckoutSuccessDialog(getChildFragmentManager(), CHECKOUT_SUCCESS_TAG, AppointmentDetailFragment.this::onCheckoutSuccess);

        refreshDisplay();

        // A request still running, for example on a presenter kept across re-creation, only gets
        // its spinner back. Its answer arrives through the callbacks.
        if (presenter.isLoading()) {
            getDialogHelper().showProgress();
        } else {
            MainNavigationActivity activity = (MainNavigationActivity) getActivity();
            int result = activity.getResultCode();
            if (result == REQUEST_CODE_ACTIVITY_NAVIGATION
                    || result == REQUEST_CODE_CHECKOUT) {
                // Resetting the result means the same navigation or checkout result is not handled
                // again on the next resume.
                activity.setResultCode(Activity.RESULT_CANCELED); //reset activity result

                awaitingCheckout = true;

                if (result == REQUEST_CODE_CHECKOUT) {
                    checkoutSuccessDialog.show(getChildFragmentManager(), CHECKOUT_SUCCESS_TAG);
                    // Returns without submitting. The booking waits for the success dialog to call
                    // onCheckoutSuccess.
                    return;
                }
            }
            // Kept until the booking's answer, so a payment still required shows an error and not
            // checkout again; onPause clears it, so a later resume does not book again.
            if (awaitingCheckout) {
                this.submitAppointment();
            } else if (availableTimes == null || availableTimes.size() == 0) {
                // This path is taken on the first resume for a plain schedule item. A visit fills
                // its single time locally without a network call.
                this.loadAvailableTimes();
            } else {
                this.refreshDisplay();
            }
        }
    }

    private void onCheckoutSuccess(DialogInterface dialogInterface) {
        submitAppointment();
    }

    @Override
    public void onPause() {
        super.onPause();
        getDialogHelper().hideProgress();
        if (presenter != null) {
            presenter.detach();
        }
        // Clearing the flag here makes the next resume load or redraw instead of booking again.
        awaitingCheckout = false;
        ((MainNavigationActivity) getActivity()).hideCustomNavigation();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MainNavigationActivity activity = (MainNavigationActivity) getActivity();

        switch (requestCode) {
            // Only the login result is handled. After a successful login, submitAppointment books
            // right away, or starts the cancel for a visit.
            case REQUEST_CODE_LOGIN:
                if (resultCode == Activity.RESULT_OK) {
                    View rootView = this.getView();
                    if (rootView != null) {
                        Snackbar.make(rootView, R.string.now_you_are_logged_in, Snackbar.LENGTH_SHORT).show();
                    }
                    activity.onLoggedIn();
                    this.submitAppointment();
                }
                break;

        }
    }

    /**
     * Rebuilds a schedule item from an appointment that returns from checkout. For example, a
     * 10:00 start with a default length of 45 becomes 10:00 plus 45 × 60000 ms, which ends at
     * 10:45.
     */
    private void fillFromAppointment(Appointment appt) {
        scheduleItem = new ScheduleItem();
        scheduleItem.setSessionType(appt.getSessionType());
        scheduleItem.setStaff(appt.getStaff());
        scheduleItem.setStartDateTime(appt.getStartDateTime());
        scheduleItem.setLocation(appt.getLocation());
        // Without a default time length the appointment's own end is kept.
        Date endDate = appt.getEndDateTime();
        if (scheduleItem.getSessionType().getDefaultTimeLength() != null)
            endDate = new Date(appt.getStartDateTime().getTime() + (scheduleItem.getSessionType().getDefaultTimeLength().intValue() * 60000));
        scheduleItem.setEndDateTime(endDate);

        // The value may be null. refreshDisplay shows null notes as an empty row.
        notes = appt.getNotes();

        // A single entry means onResume never loads times for this appointment, and refreshDisplay
        // uses the appointment's own start.
        availableTimes = new ArrayList<>();
        Time start = new Time();
        start.setDateTime(appt.getStartDateTime());
        availableTimes.add(start);
    }

    private void setupCellList(View view) {
        ListView listView = (ListView) view.findViewById(android.R.id.list);

        // Row indexes here match the positions that createDialogForCell and refreshDisplay use.
        // Any label past the fourth keeps the "Error" text.
        cellInfos = new ArrayList<>();
        String[] labels = getResources().getStringArray(R.array.appointment_detail_items);
        for (int i = 0; i < labels.length; i++) {
            ReservationCellInfo cell = new ReservationCellInfo();
            cell.setTitle(labels[i]);

            String value = "Error";
            // rows: 0 location, 1 start time, 2 end time, 3 notes
            switch (i) {
                case 0:
                    value = scheduleItem.getLocation().getName();
                    break;
                case 1:
                    value = timeFormat.format(scheduleItem.getStartDateTime());
                    // A visit's time is fixed, so its start row shows no arrow and tapping it
                    // opens nothing.
                    cell.setShowArrow(visit == null);
                    break;
                case 2:
                    value = timeFormat.format(scheduleItem.getEndDateTime());
                    break;
                case 3:
                    cell.setShowArrow(visit == null);
                    value = notes;
                    if(TextUtils.isEmpty(value) && visit != null)
                        continue;
                    break;
            }
            cell.setText(value);
            cellInfos.add(cell);
        }

        adapter = new ReservationCellAdapter(getActivity(), cellInfos);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is the row index from setupCellList. Rows that have no dialog return null and
        // do nothing.
        DialogFragment dialog = createDialogForCell(position);

        if (dialog != null)
            DialogHelper.show(getActivity(), dialog);
    }

    private DialogFragment createDialogForCell(int position) {
        switch (position) {
            case 3:
                if(notesDialog == null) {
                    notesDialog = NotesDialog.newInstance(R.string.appointment_notes, notes, notesListener);
                }
                // The dialog is reused, so its text is reset to the current notes on every tap.
                notesDialog.setText(notes);
                return notesDialog;
            case 1:
                // A booked visit's start time cannot be changed.
                if(visit != null)
                    return null;

                String selectedTime = null;
                if(selectedStartTime != null)
                    selectedTime = timeFormat.format(selectedStartTime);

                // Entries are built only when the dialog is first made. Later taps only move the
                // selection to the current start time.
                if(timeDialog == null) {
                    List<String>timeDisplayList = new ArrayList<>();
                    for(Time time : availableTimes){
                        timeDisplayList.add(timeFormat.format(time.getDateTime()));
                    }

                    timeDialog = NumberPickerDialog.newInstance(
                            R.string.appointment_start_time_selector_title,
                            timeDisplayList,
                            selectedTime,
                            timeListener);
                }else{
                    timeDialog.setSelectedValue(selectedTime);
                }
                return timeDialog;
        }

        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putParcelable(SAVED_SCHEDULE_ITEM, scheduleItem);
        state.putParcelable(SAVED_VISIT, visit);
        state.putParcelableArrayList(SAVED_SCHEDULE_TIMES, availableTimes);
        state.putLong(SAVED_SELECTED_START_TIME, selectedStartTime != null ? selectedStartTime.getTime() : -1);
        state.putString(SAVED_NOTES, notes);
        if(cancelStatus != null)
            state.putInt(SAVED_CANCEL_STATUS, cancelStatus.ordinal());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CALENDAR_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {

                    Bundle args = getArguments();

                    // This is the appointment that addToCalendar stored before asking for the
                    // permission.
                    Appointment apt = args.getParcelable(SAVED_PERMISSION_OBJECT);
                    addToCalendar(apt);
                }

                // Sent for both outcomes, with the granted flag as the value.
                AnalyticsTracker.getInstance().trackEvent("(Permissions)", "Calendar permission accepted", permissionGranted);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void refreshDisplay() {

        GymSettings gymSettings = AppSession.getInstance(getActivity()).getGym().getSettings();

        Date endTime = scheduleItem.getEndDateTime();
        String startTime;

        // First branch: no times loaded yet, so the schedule item's own start and end are shown.
        // That same Date object becomes the selection.
        if(availableTimes.isEmpty()){
            startTime = timeFormat.format(scheduleItem.getStartDateTime());
            selectedStartTime = scheduleItem.getStartDateTime();
        }else if(visit != null){
            selectedStartTime = availableTimes.get(0).getDateTime();
            startTime = timeFormat.format(availableTimes.get(0).getDateTime());
            endTime = visit.getEndDateTime();
        }else if(selectedStartTime != null && selectedStartTime != scheduleItem.getStartDateTime()) {
            startTime = timeFormat.format(selectedStartTime);
            if (scheduleItem.getSessionType().getDefaultTimeLength() != null)
                endTime = new Date(selectedStartTime.getTime() + (scheduleItem.getSessionType().getDefaultTimeLength().intValue() * 60000));
        }else {
            selectedStartTime = availableTimes.get(0).getDateTime();
            startTime = timeFormat.format(availableTimes.get(0).getDateTime());
            if (scheduleItem.getSessionType().getDefaultTimeLength() != null)
                endTime = new Date(availableTimes.get(0).getDateTime().getTime() + (scheduleItem.getSessionType().getDefaultTimeLength().intValue() * 60000));
        }

        detailViewHolder.bind(scheduleItem, gymSettings, selectedStartTime, endTime);

        // Rows 1 and 2 are the start and end cells created in setupCellList.
        cellInfos.get(1).setText(startTime);

        cellInfos.get(2).setText(timeFormat.format(endTime));
        // A size of four means the notes row exists; see setupCellList.
        if (cellInfos.size() == 4) {
            String notesText = (notes == null || "".equals(notes)) ? "" : notes;
            cellInfos.get(3).setText(notesText);
        }
        adapter.notifyDataSetChanged();

        if (visit != null) {
            if(cancelStatus == null) {
                // The answer comes back in onCancelStatusLoaded, which sets cancelStatus and calls
                // this method again, so the check runs once per unknown status.
                presenter.checkAvailability(visit, this);
            } else {
                actionButton.setVisibility(cancelStatus == VisitCancelStatus.NON_CANCELLABLE ? View.GONE : View.VISIBLE);
            }
            actionButton.setText(R.string.appointment_cancel);
            ButtonStyler.applyColor(actionButton, ContextCompat.getColor(getContext(), R.color.cancelAction));
        } else {
            LocationMBOSettings mboSettings = sessionManager.getLocationSettings();
            // Locations that confirm appointments directly show a book label. All others show a
            // request label.
            if (mboSettings != null && mboSettings.getApptDirectConfirm()) {
                actionButton.setText(R.string.appointment_book_appointment);
            } else {
                actionButton.setText(R.string.appointment_request_appointment);
            }
            ButtonStyler.applyColor(actionButton, ContextCompat.getColor(getContext(), R.color.successAction));
        }

        // A notes dialog found on screen, such as one restored by the fragment manager, is adopted
        // so its answers reach this instance.
        DialogFragment dialog = DialogHelper.findShownDialog(getActivity());
        if(dialog instanceof NotesDialog){
            notesDialog = (NotesDialog)dialog;
            notesDialog.setListener(notesListener);
        }
    }

    // call domain to submit an appointment, or cancel the visit if one exists
    protected void submitAppointment() {
        if (!sessionManager.isLoggedIn()) {
            // onActivityResult calls this method again after a successful login.
            ActivityNavigator.startLogin(this, REQUEST_CODE_LOGIN);
        } else if (visit != null) {
            confirmCancel();
        } else {
            getDialogHelper().showProgress(R.string.progress_dialog_processing_message);
            // The presenter answers through the booking callbacks below: booked, payment required,
            // error, and the account dialogs.
            presenter.bookWithResource(scheduleItem, selectedStartTime, notes);
        }
    }

    private void showActivateAccountDialog() {
        getDialogHelper().hideProgress();
        // The neutral button of this dialog is handled in onDialogButton under
        // DIALOG_TAG_ACTIVATE_ACCOUNT.
        DialogHelper.showActivateAccountDialog(getFragmentManager(), getTag(), DIALOG_TAG_ACTIVATE_ACCOUNT);
    }

    private void confirmCancel() {
        String title = Application.getInstance().getString(R.string.dialog_attention_title);
        String message;
        // The flag is captured in the confirmation listener, so the cancel request matches the
        // warning the user saw.
        boolean isLateCancel = cancelStatus != null && cancelStatus == VisitCancelStatus.CANCELLABLE_LATE;
        if (isLateCancel) {
            message = getString(R.string.appointment_late_cancel_warning_msg, scheduleItem.getSessionType().getName());
        } else {
            message = getString(R.string.appointment_cancel_confirmation_message, scheduleItem.getSessionType().getName());
        }

        getDialogHelper().showConfirmation(title, message, (dialog, which) -> onCancelConfirmed(isLateCancel, dialog, which));
    }

    private void onCancelConfirmed(boolean isLateCancel, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            getDialogHelper().showProgress(R.string.progress_dialog_processing_message);
            presenter.cancelAppointment(visit, isLateCancel);
        }
    }

    private void loadAvailableTimes() {
        if (visit == null) {
            getDialogHelper().showProgress();
            presenter.loadSessionTimes(scheduleItem);
        } else {
            // A visit needs no server times. Its own start becomes the single entry, and
            // refreshDisplay selects it.
            availableTimes = new ArrayList<>();
            Time start = new Time();
            start.setDateTime(visit.getStartDateTime());
            availableTimes.add(start);

            //update the display
            this.refreshDisplay();
        }
    }

    private void shareAppointment() {
        Intent sendIntent = ShareUtils.createShareIntent(getActivity(), scheduleItem);
        startActivity(sendIntent);

        AnalyticsTracker.getInstance().trackEvent("(Sharing) | Appointment shared");
    }

    @Override
    public void onError(Exception error) {
        // Network errors from Volley get a generic message. Any other exception is passed on to
        // showError.
        if (error instanceof VolleyError) {
            getDialogHelper().hideProgress();
            getDialogHelper().showGenericError();
        } else {
            getDialogHelper().hideProgress();
            getDialogHelper().showError(error);
        }
    }

    @Override
    public void onCancel() {
        getDialogHelper().hideProgress();
        // Its positive button leads to the required fields screen in onDialogButton.
        DialogHelper.showRequiredFieldsDialog(getFragmentManager(), getTag(), DIALOG_TAG_REQUIRED_FIELDS);

    }

    @Override
    public void onSuccess() {
        getDialogHelper().hideProgress();
        // Its positive button leads to the billing info screen in onDialogButton.
        DialogHelper.showBillingInfoDialog(getFragmentManager(), getTag(), DIALOG_TAG_BILLING_INFO);
    }

    @Override
    public void onSessionTimesLoaded(List<Time> times) {
        // move the times onto the day of the original appointment
        Calendar original = Calendar.getInstance();
        Date startDate = scheduleItem.getStartDateTime();
        Calendar startCalendar = new GregorianCalendar();
        startCalendar.setTime(startDate);
        for (Time time : times) {
            // Only the date fields are replaced, so the time of day is kept. An entry at 14:30 on
            // any day becomes 14:30 on the schedule item's day. The entries are changed in place
            // before the list is copied.
            original.setTime(time.getDateTime());
            original.set(Calendar.YEAR, startCalendar.get(Calendar.YEAR));
            original.set(Calendar.MONTH, startCalendar.get(Calendar.MONTH));
            original.set(Calendar.DATE, startCalendar.get(Calendar.DATE));
            time.setDateTime(original.getTime());
        }

        availableTimes = new ArrayList<>(times);

        refreshDisplay();
        // Hidden only after the redraw, because refreshDisplay can itself ask for the visit's
        // cancel status.
        getDialogHelper().hideProgress();
    }

    @Override
    public void onSessionTimesError(Exception e) {
        getDialogHelper().hideProgress();
        getDialogHelper().showGenericError();
    }

    @Override
    public void onAppointmentCancelled(Appointment data) {
        getDialogHelper().hideProgress();

        // The removal event is built from the schedule item's session name and times, not from the
        // returned appointment.
        CalendarHelper.CalendarEvent event = new CalendarHelper.CalendarEvent();
        event.setTitle(scheduleItem.getSessionType().getName());
        event.setStartDate(scheduleItem.getStartDateTime());
        event.setEndDate(scheduleItem.getEndDateTime());
        List<CalendarHelper.CalendarEvent> cancelledEvents = new ArrayList<>();
        cancelledEvents.add(event);

        if (sessionManager.isReminderEnabled()) {
            String appName = getApp().getSession().getGym() != null ? getApp().getSession().getGym().getName() : getString(R.string.app_name);
            // A missing appointment id is passed as 0. The arguments match those given to
            // scheduleReminder in onAppointmentBooked.
            int appointmentId = data.getAppointmentID() != null ? data.getAppointmentID() : 0;
            ReminderHelper.cancelReminder(getContext(), appointmentId, sessionManager.getReminderTime(), appName, data.getEndDateTime());
        }
        FragmentActivity activity = getActivity();
        // With calendar access, events are removed before the success message. Without it, the
        // message appears directly. On both paths, dismissing it goes back.
        if (activity != null && GeofenceChecker.CalendarPermissions.isGranted(activity)) {
            CalendarHelper.removeEvents(cancelledEvents, getActivity(), (dialogInterface, i) -> showCancelSuccessDialog(dialogInterface, i));

        } else {
            getDialogHelper().showMessage(getString(R.string.dialog_success_title), getString(R.string.dialog_appointment_has_been_canceled_message), (dialogInterface, i) -> onCancelDismissed(dialogInterface, i));
        }
    }

    private void showCancelSuccessDialog(DialogInterface dialogInterface, int i) {
        getDialogHelper().showMessage(getString(R.string.dialog_success_title), getString(R.string.dialog_appointment_has_been_canceled_message), (dialog, which) -> AppointmentDetailFragment.this.onCancelSuccessDismissed(dialog, which));
    }

    private void onCancelSuccessDismissed(DialogInterface dialog, int which) {
        ((MainNavigationActivity) getActivity()).goBack();
    }

    private void onCancelDismissed(DialogInterface dialogInterface, int i) {
        ((MainNavigationActivity) getActivity()).goBack();
    }

    @Override
    public void onAppointmentBooked(Appointment data) {
        getDialogHelper().hideProgress();

        // The dialog's close and add-reminder buttons are handled by onCalendarChoice, and any
        // dismissal opens the share sheet through onShareChosen.
        String message = getString(R.string.appointment_book_success, scheduleItem.getSessionType().getName());
        String prompt = getString(R.string.booking_add_reminder);
        SparseArray<CharSequence> buttonMap = DialogHelper.buttonLabels(getString(R.string.close), prompt, null);
        DialogInterface.OnClickListener listener = (dialogInterface, which) -> AppointmentDetailFragment.this.onCalendarChoice(data, dialogInterface, which);
        String title = getString(R.string.dialog_success_title);

        if(sessionManager.isReminderEnabled()) {
            String appName = getApp().getSession().getGym() != null ? getApp().getSession().getGym().getName() : getString(R.string.app_name);
            int appointmentId = data.getAppointmentID() != null ? data.getAppointmentID() : 0;
            ReminderHelper.scheduleReminder(getContext(), appointmentId, sessionManager.getReminderTime(), appName, data.getEndDateTime());
        }

        DialogInterface.OnDismissListener dismissListener = dialogInterface -> AppointmentDetailFragment.this.onShareChosen(dialogInterface);
        getDialogHelper().showMessage(title, message, buttonMap, listener, dismissListener);
    }

    private void onCalendarChoice(Appointment data, DialogInterface dialogInterface, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The positive button adds the booking to the calendar, which may first ask for
                // permission; see addToCalendar.
                addToCalendar(data);
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                ((MainNavigationActivity) getActivity()).goBack();
                break;
            default:
                break;
        }
    }

    private void onShareChosen(DialogInterface dialogInterface) {
        shareAppointment();
    }

    // Updates the display to reflect whether the visit is cancellable or not.
    @Override
    public void onCancelStatusLoaded(VisitCancelModel result) {
        // isCancellable indexes VisitCancelStatus.values(), so the number from the server must
        // follow the enum's declaration order.
        cancelStatus = VisitCancelStatus.values()[result.isCancellable];
        refreshDisplay();
        getDialogHelper().hideProgress();
    }

    @Override
    public void onCancelError(Exception error) {
        getDialogHelper().hideProgress();
        getDialogHelper().showError(error);
    }

    @Override
    public void onAppointmentCancelError(Exception error) {
        getDialogHelper().hideProgress();
        getDialogHelper().showError(error);
    }

    @Override
    public void showMessageResource(@StringRes int messageResId) {
        getDialogHelper().hideProgress();
        String title = Application.getInstance().getString(R.string.dialog_attention_title);
        // The message resource must accept the session type name as its single format argument.
        String message = getString(messageResId, scheduleItem.getSessionType().getName());

        getDialogHelper().showConfirmation(title, message, (dialog, which) -> onLateCancelConfirmed(dialog, which));
    }

    private void onLateCancelConfirmed(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            getDialogHelper().showProgress(R.string.progress_dialog_processing_message);
            // Confirming here always sends the cancel as a late one.
            presenter.cancelAppointment(visit, true);
        }
    }

    @Override
    public void onPaymentRequired(Appointment data) {
        getDialogHelper().hideProgress();
        GymSettings settings = AppSession.getInstance(Application.getInstance()).getGym() != null ? AppSession.getInstance(Application.getInstance()).getGym().getSettings() : null;
        boolean enablePOSServices = settings != null && settings.getEnableBuyServicesTab();
        // Checkout opens only when the gym enables buying services and no checkout has just
        // finished. After returning from checkout, onResume submits again, and a second
        // payment-required answer lands here with awaitingCheckout set, so an error is shown
        // instead of another checkout.
        if (!enablePOSServices || awaitingCheckout) {
            awaitingCheckout = false;
            String message = Application.getInstance().getString(R.string.appointment_no_payment);
            getDialogHelper().showError(new ErrorMessage(message));
        } else {
            Bundle bundle = new Bundle();
            bundle.putParcelable(ARG_POS_APPOINTMENT, data);
            startActivity(ActivityNavigator.createPosServicesIntent(getContext(), bundle));
        }
    }

    @Override
    public void onRetry() {
        showActivateAccountDialog();
    }


    private void addToCalendar(Appointment data) {
        FragmentActivity activity = getActivity();

        // Without permission, the appointment is stored in the arguments, created if absent, and
        // the flow resumes in onRequestPermissionsResult. A rationale prompt is shown first when
        // the platform asks for one.
        if (activity != null && !GeofenceChecker.CalendarPermissions.isGranted(activity)) {
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
                setArguments(args);
            }
            args.putParcelable(SAVED_PERMISSION_OBJECT, data);
            if (shouldShowRequestPermissionRationale(GeofenceChecker.CalendarPermissions.getCalendarPermission())) {
                String title = getString(R.string.permissions_request_title);
                String reason = getString(R.string.permissions_request_calendar, getString(R.string.app_name));
                getDialogHelper().showPermissionRationale(title, reason, FontAwesomeIcons.fa_calendar, R.color.primaryAction, this::onCalendarPermissionPrompt);

            } else {
                requestPermissions(GeofenceChecker.CalendarPermissions.getCalendarPermissions(), REQUEST_CALENDAR_PERMISSIONS);
            }
            return;
        }

        CalendarHelper.CalendarEvent event = new CalendarHelper.CalendarEvent();
        event.setTitle(data.getSessionType().getName());
        // The location is formatted as the first and second address lines joined by a comma.
        event.setLocation(String.format("%s, %s", data.getLocation().getAddress(), data.getLocation().getAddress2()));
        event.setStartDate(data.getStartDateTime());
        event.setEndDate(data.getEndDateTime());
        List<CalendarHelper.CalendarEvent> events = new ArrayList<>();
        events.add(event);
        // Dismissing the calendar confirmation leaves this screen.
        CalendarHelper.addEvents(events, (dialog, which) -> onSuccessDismissed(dialog, which), getActivity());
    }

    private void onCalendarPermissionPrompt(DialogInterface dialogInterface) {
        requestPermissions(GeofenceChecker.CalendarPermissions.getCalendarPermissions(), REQUEST_CALENDAR_PERMISSIONS);
    }

    private void onSuccessDismissed(DialogInterface dialogInterface, int i) {
        ((MainNavigationActivity) getActivity()).goBack();
    }

    //region retained fragment
    @Override
    public Map<String, Object> saveState() {
        HashMap<String, Object> retainState = new HashMap<>();
        // The key is the presenter's runtime class name. It matches the lookup in restoreState
        // because onCreate builds the presenter as an AppointmentBookingDomain.
        retainState.put(presenter.getClass().getSimpleName(), presenter);

        return retainState;
    }

    @Override
    public void restoreState(Map<String, Object> retainedState) {
        AppLog.log("Loading retained Fragment Data %1$s", retainedState);
        presenter = (AppointmentBookingDomain) retainedState.get(AppointmentBookingDomain.class.getSimpleName());
    }
    //endregion

    @Override
    public void onDialogButton(AlertDialogFragment dialogFragment, String tag, int buttonType) {
        // Dialogs are told apart by tag. A positive button opens the matching screen, and other
        // buttons are only logged.
        if (DIALOG_TAG_REQUIRED_FIELDS.equals(tag)) {
            if (buttonType != AlertDialogFragment.BUTTON_POSITIVE) {
                AppLog.log("Dialog tapped on button %d", buttonType);
            } else if (getActivity() instanceof MainNavigationActivity) {
                ((MainNavigationActivity) getActivity()).navigateTo(ActivityNavigator.requiredFieldsScreen());
            }
        } else if (DIALOG_TAG_BILLING_INFO.equals(tag)) {
            if (buttonType != AlertDialogFragment.BUTTON_POSITIVE) {
                AppLog.log("Dialog tapped on button %d", buttonType);
            } else if (getActivity() instanceof MainNavigationActivity) {
                ((MainNavigationActivity) getActivity()).navigateTo(ActivityNavigator.billingInfoScreen());
            }
        } else if (DIALOG_TAG_ACTIVATE_ACCOUNT.equals(tag) && buttonType == AlertDialogFragment.BUTTON_NEUTRAL) {
            getDialogHelper().showProgress();
            presenter.onVerificationRequested(new LoginPresenter.MessageCallback() {
                @Override
                public void onMessage(String message) {
                    getDialogHelper().hideProgress();
                    DialogHelper.showMessageDialog(getFragmentManager(), getContext(), message, getTag());
                }

                @Override
                public void onError(Exception error) {
                    getDialogHelper().hideProgress();
                    getDialogHelper().showError(error);
                }
            });
        }
    }
}
