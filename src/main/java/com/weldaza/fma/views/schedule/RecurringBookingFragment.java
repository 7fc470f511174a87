/*
 * Books one class type on repeated weekdays up to an end date. onCreate reads the class and makes
 * the presenter. onResume loads the class's schedule once, and showClassSchedule keeps it and
 * enables Book. book() turns the ticked days, the repeat choice and the date range into booking
 * dates through ClassBookingPresenter.generateBookingDates, then asks the presenter for those
 * classes. The presenter answers through ClassBookingListener: onReadyToBook starts the booking,
 * onClassesBooked reports it, and onCancel, onSuccess and onRetry each open an account dialog
 * whose buttons come back through onDialogButton. The presenter is attached in onResume and
 * detached in onPause, so its callbacks belong to the resumed screen.
 */
package com.weldaza.fma.views.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrelor.domain.ClassTypeObject;
import com.galrelor.domain.Visit;
import com.weldaza.fma.domain.view.ClassBookingPresenter;
import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.dialogs.AlertDialogFragment;
import com.weldaza.fma.views.widgets.calendarview.DatePickerDialog;
import com.weldaza.hardcorepilates.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Books a class on chosen weekdays every few weeks until an end date: the class's schedule is
 * loaded, the classes of the schedule on the chosen days are found and booked in one go (after
 * the same account checks as a single booking, whose dialogs lead on as on the class's details).
 */
public class RecurringBookingFragment extends BaseFragment implements ClassBookingPresenter.ClassBookingListener,
        AlertDialogFragment.OnDialogButtonListener {

    /**
     * Key of the parcelable class passed by newInstance and read back in onCreate.
     */
    private static final String ARG_CLASS = "RecurringBookingFragment.ARG_CLASS";
    /**
     * The dialog tags are what onDialogButton compares to tell the three account dialogs apart.
     */
    private static final String DIALOG_TAG_REQUIRED_FIELDS = "DIALOG_TAG_REQUIRED_FIELDS";
    private static final String DIALOG_TAG_BILLING_INFO = "DIALOG_TAG_BILLING_INFO";
    private static final String DIALOG_TAG_ACTIVATE_ACCOUNT = "DIALOG_TAG_ACTIVATE_ACCOUNT";

    private ClassTypeObject bookable;
    private ClassBookingPresenter presenter;
    /**
     * Null until showClassSchedule stores it. While it is null, Book stays disabled and each
     * onResume asks for it again.
     */
    private ClassSchedule schedule;
    /**
     * Seven weekday labels in display order, index for index with dayBoxes. book() passes them
     * with the matching ticked flags.
     */
    private String[] dayNames;
    private CheckBox[] dayBoxes;
    private Spinner everySpinner;
    private TextView endDateView;
    private Button bookButton;
    /**
     * The last day to book. It starts as the moment of creation plus four weeks, and the picker
     * replaces only the date, so the time of day stays that of creation.
     */
    private final Calendar endDate = Calendar.getInstance();

    public static RecurringBookingFragment newInstance(ClassTypeObject bookable) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_CLASS, bookable);
        RecurringBookingFragment fragment = new RecurringBookingFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The class always comes from the arguments that newInstance sets.
        bookable = getArguments().getParcelable(ARG_CLASS);
        presenter = new ClassBookingPresenter(this, getApp().getSession(), this);
        // For example, a screen opened on 3 March starts with an end date of 31 March.
        endDate.add(Calendar.WEEK_OF_YEAR, 4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recurring_booking, container, false);
        ((TextView) view.findViewById(R.id.recurring_class_name)).setText(bookable.getName());
        LinearLayout days = (LinearLayout) view.findViewById(R.id.recurring_days);
        Calendar day = Calendar.getInstance();
        // Moves to the locale's first day of the current week. With Sunday first, the loop below
        // runs Sunday to Saturday; with Monday first, Monday to Sunday.
        day.set(Calendar.DAY_OF_WEEK, day.getFirstDayOfWeek());
        Calendar classDay = Calendar.getInstance();
        // Without a start date the class day stays today, so today's weekday is ticked.
        if (bookable.getStartDate() != null) {
            classDay.setTime(bookable.getStartDate());
        }
        dayNames = new String[7];
        dayBoxes = new CheckBox[7];
        for (int i = 0; i < 7; i++) {
            // The names are those ClassBookingPresenter.generateBookingDates matches ("%ta").
            dayNames[i] = String.format("%ta", day.getTime());
            dayBoxes[i] = new CheckBox(getContext());
            dayBoxes[i].setText(dayNames[i]);
            // Only the box for the class's own weekday starts ticked.
            dayBoxes[i].setChecked(day.get(Calendar.DAY_OF_WEEK) == classDay.get(Calendar.DAY_OF_WEEK));
            days.addView(dayBoxes[i]);
            // Adding by DATE rolls across month and year ends, so each of the seven boxes gets a
            // distinct weekday.
            day.add(Calendar.DATE, 1);
        }
        everySpinner = (Spinner) view.findViewById(R.id.recurring_every);
        // The repeat choices are strings, and the selected string is passed unchanged to
        // generateBookingDates.
        everySpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item,
                new String[]{"1", "2", "3", "4"}));
        endDateView = (TextView) view.findViewById(R.id.recurring_end_date);
        endDateView.setOnClickListener(v -> pickEndDate());
        bookButton = (Button) view.findViewById(R.id.recurring_book);
        bookButton.setOnClickListener(v -> book());
        // When the view is rebuilt after the schedule has already arrived, Book is enabled at
        // once, because onResume will not load it again.
        bookButton.setEnabled(schedule != null);
        showEndDate();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter is set up and given the listener on every resume, since onPause detaches
        // it.
        presenter.init();
        presenter.setListener(this);
        // The schedule is loaded only while it is missing; one kept from earlier is reused.
        if (schedule == null) {
            getDialogHelper().showProgress();
            presenter.loadClassesForType(bookable);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.detach();
        // The progress dialog is hidden because this screen stops hearing from the presenter until
        // it resumes. onResume shows it again if the schedule is still missing.
        getDialogHelper().hideProgress();
    }

    private void pickEndDate() {
        // The picker opens on the current end date. Choosing a day updates endDate and its label.
        new DatePickerDialog(getContext(), (view, year, month, dayOfMonth) -> {
            endDate.set(year, month, dayOfMonth);
            showEndDate();
        }, endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showEndDate() {
        // The end date is shown in the default locale's medium date style inside the
        // recurring_until text.
        endDateView.setText(getString(R.string.recurring_until, DateFormat.getDateInstance(DateFormat.MEDIUM).format(endDate.getTime())));
    }

    private void book() {
        // selected[i] is true when the box for dayNames[i] is ticked.
        boolean[] selected = new boolean[dayBoxes.length];
        for (int i = 0; i < dayBoxes.length; i++) {
            selected[i] = dayBoxes[i].isChecked();
        }
        // The range begins at the start of today, so dates are counted from today rather than from
        // the current time.
        Calendar start = Calendar.getInstance();
        CalendarHelper.clearTime(start);
        List<Date> dates = ClassBookingPresenter.generateBookingDates(dayNames, (String) everySpinner.getSelectedItem(),
                selected, getString(R.string.class_signup_weeks), schedule, start.getTime(), endDate.getTime());
        // A copy is moved to the end of the day, so endDate itself keeps its value for the label
        // and the picker.
        Calendar end = (Calendar) endDate.clone();
        CalendarHelper.setToEndOfDay(end);
        getDialogHelper().showProgress(R.string.progress_dialog_processing_message);
        // The generated dates, the range and the schedule id go to the presenter. Its answer comes
        // back as onReadyToBook or as one of the account callbacks.
        presenter.loadClasses(getApp().getSession(), dates, start.getTime(), end.getTime(), schedule.getId(), null);
    }

    @Override
    public void showClassSchedule(ClassSchedule schedule) {
        // Book stays disabled until this point, so book() always has a schedule to work with.
        this.schedule = schedule;
        getDialogHelper().hideProgress();
        bookButton.setEnabled(true);
    }

    /**
     * The account checks passed: the classes found are booked.
     */
    @Override
    public void onReadyToBook() {
        // Books the classes that loadClasses found.
        presenter.startBooking();
    }

    @Override
    public void onClassesBooked(Integer[] classIds, boolean waitlisted, AddClientsToClassesResponse value) {
        getDialogHelper().hideProgress();
        // The count is the number of class ids booked; for example, 6 ids give the plural text
        // with 6. Closing the message goes back a screen.
        if (value.isSuccess()) {
            getDialogHelper().showMessage(getResources().getQuantityString(R.plurals.recurring_booked, classIds.length, classIds.length),
                    (dialog, which) -> ((MainNavigationActivity) getActivity()).goBack());
        } else {
            // A failed response is shown with the message resource that the response itself
            // chooses.
            getDialogHelper().showError(new com.weldaza.fma.errors.ErrorMessage(getString(value.getHumanizedMessageResource())));
        }
    }

    @Override
    public void showLoadError(Exception error) {
        getDialogHelper().hideProgress();
        getDialogHelper().showError(error);
    }

    @Override
    public void onError(Exception exception) {
        getDialogHelper().hideProgress();
        getDialogHelper().showError(exception);
    }

    @Override
    public void onCancel() {
        getDialogHelper().hideProgress();
        // Shown when the presenter calls onCancel. The dialog carries this fragment's tag, and the
        // buttons come back to onDialogButton.
        DialogHelper.showRequiredFieldsDialog(getFragmentManager(), getTag(), DIALOG_TAG_REQUIRED_FIELDS);
    }

    @Override
    public void onSuccess() {
        getDialogHelper().hideProgress();
        // Shown when the presenter calls onSuccess, which opens the card dialog.
        DialogHelper.showBillingInfoDialog(getFragmentManager(), getTag(), DIALOG_TAG_BILLING_INFO);
    }

    @Override
    public void onRetry() {
        getDialogHelper().hideProgress();
        // Shown when the presenter calls onRetry, which opens the activation dialog.
        DialogHelper.showActivateAccountDialog(getFragmentManager(), getTag(), DIALOG_TAG_ACTIVATE_ACCOUNT);
    }

    /**
     * The buttons of the account-check dialogs, as on ScheduleClassDetailFragment: the profile
     * form, the card form, or the activation link sent again.
     */
    @Override
    public void onDialogButton(AlertDialogFragment dialog, String tag, int which) {
        // Only the positive button of the first two dialogs, or the neutral button of the
        // activation dialog, acts; any other button just closes the dialog.
        if (DIALOG_TAG_REQUIRED_FIELDS.equals(tag) && which == AlertDialogFragment.BUTTON_POSITIVE) {
            ((MainNavigationActivity) getActivity()).navigateTo(ActivityNavigator.requiredFieldsScreen());
        } else if (DIALOG_TAG_BILLING_INFO.equals(tag) && which == AlertDialogFragment.BUTTON_POSITIVE) {
            ((MainNavigationActivity) getActivity()).navigateTo(ActivityNavigator.billingInfoScreen());
        } else if (DIALOG_TAG_ACTIVATE_ACCOUNT.equals(tag) && which == AlertDialogFragment.BUTTON_NEUTRAL) {
            // Progress stays on until the verification request answers with either a message or an
            // error.
            getDialogHelper().showProgress();
            presenter.onVerificationRequested(new LoginPresenter.MessageCallback() {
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
        }
    }

    // Callbacks of the single-class actions, which this screen does not start.

    @Override
    public void onEnrollmentCancelled(boolean lateCancel) {
    }

    @Override
    public void showCancelError(Exception error) {
    }

    @Override
    public void showScheduleError(Exception error) {
    }

    @Override
    public void showSignInError(Exception error) {
    }

    @Override
    public void onVisitCancelled() {
    }

    @Override
    public void onBooked(long specificId) {
    }

    @Override
    public void onWaitlisted(long specificId) {
    }

    @Override
    public void showPaidClasses(ClassTypeObject[] array) {
    }

    @Override
    public void showVisit(Visit newVisit) {
    }
}
