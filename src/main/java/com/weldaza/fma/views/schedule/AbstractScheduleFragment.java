package com.weldaza.fma.views.schedule;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.pos.adapters.SectionAdapter;
import com.weldaza.fma.views.schedule.adapters.contract.ScheduleView;
import com.weldaza.fma.views.schedule.adapters.presenters.SchedulePresenter;
import com.weldaza.fma.views.widgets.calendarview.CalendarView;
import com.weldaza.fma.views.widgets.calendarview.DatePickerDialog;
import com.weldaza.hardcorepilates.R;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Base for schedule screens. It keeps the selected day in calendar and hands it to a presenter of
 * type T, then unblocks the UI when the presenter reports either loaded items or an error.
 * Subclasses must create the presenter in createPresenter and pass it to setPresenter.
 */
public abstract class AbstractScheduleFragment<T extends SchedulePresenter<?>> extends BaseContentFragment implements ScheduleView, SectionAdapter.ItemClickListener {

    protected IconTextView calendarButton;

    protected MBOTab mboTab;

    private Calendar calendar;

    private T presenter;

    private AppSession dataManager;

    private DatePickerDialog datePickerDialog;

    protected IconTextView filterButton;

    /**
     * Kept as a field so the one dialog built in getDatePickerDialog always reports through the
     * same listener.
     */
    private final DatePickerDialog.OnDateSetListener dateSetListener = (view, year, monthOfYear, dayOfMonth) -> AbstractScheduleFragment.this.onDateSet(view, year, monthOfYear, dayOfMonth);

    protected abstract void createPresenter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the default calendar to use when restoring a Fragment
        calendar = Calendar.getInstance();
        // May be null here; onCreateView checks it before reading the configuration.
        dataManager = getApp().getSession();
    }

    protected int getLayoutResId() {
        return R.layout.fragment_schedule;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);

        Contact contact = dataManager != null && dataManager.getGym() != null ? dataManager.getGym().getContact() : null;
        if (contact != null) {
            getActivity().setTitle(contact.getTitle());
        }

        boolean reloadedData = false;

        Bundle args = getArguments();

        // Pull out the MBOTab data passed as an argument
        if (args != null && args.containsKey("ScheduleMainAbstract.ARG_TAB_DATA")) {

            mboTab = (MBOTab)getArguments().getSerializable("ScheduleMainAbstract.ARG_TAB_DATA");

            // If we need to reload the data, make sure we reset the calendar
            if (args.containsKey("ScheduleMainAbstract.ARG_RELOAD_DATA")) {

                reloadedData = true;
                // A reload request resets the day to now and wins over any date saved in the
                // instance state.
                calendar.setTime(new Date());
                resetListState();
                // Removed so the reset happens once; recreating the view from the same arguments
                // later keeps the date the user picked.
                args.remove("ScheduleMainAbstract.ARG_RELOAD_DATA");
            }
        }

        if (savedInstanceState != null) {

            // Only load the MBOTab if one hasn't already been assigned (i.e. by pulling a Fragment off the back stack)
            if (mboTab == null && savedInstanceState.containsKey("ScheduleMainAbstract.SAVED_MBO_TAB")) {
                mboTab = (MBOTab)savedInstanceState.getSerializable("ScheduleMainAbstract.SAVED_MBO_TAB");
            }

            // Only set the date from the saved instance if we didn't call reload data
            if (!reloadedData && savedInstanceState.containsKey("ScheduleMainAbstract.SAVED_CALENDAR_DATE")) {
                calendar.setTimeInMillis(savedInstanceState.getLong("ScheduleMainAbstract.SAVED_CALENDAR_DATE"));
            }
        }

        // Create a presenter or update the presenter's data to match the current Tab
        if (presenter == null) {
            // setPresenter also pushes the current date, while a presenter that already exists
            // only receives the tab.
            createPresenter();
        } else {
            presenter.setTab(mboTab);
        }

        setupCustomNavigation(reloadedData);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host must be a MainNavigationActivity, or this cast throws.
        MainNavigationActivity mainNavigationActivity = (MainNavigationActivity)getActivity();

        mainNavigationActivity.showCustomNavigation();

        T presenter = getPresenter();
        if (presenter != null) {

            // Tell the presenter it can start interacting with this view
            presenter.setView(this);
            presenter.setContext(getActivity());

            // Give the presenter the adapter so it can update the data
            RecyclerView.Adapter adapter = getAdapter();
            if (adapter != null) {
                //noinspection unchecked
                presenter.attachAdapter(adapter);
            }
        }

        // Reload the schedule data
        // But only when we're sure that the presenter/adapter was created.
        if (isListReady()) {
            loadSchedule(calendar.getTime());
        }
    }

    /**
     * Save the Schedule state to the bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putSerializable("ScheduleMainAbstract.SAVED_MBO_TAB", mboTab);
        // Saved as milliseconds and restored in onCreateView, unless a reload argument has reset
        // the date.
        outState.putLong("ScheduleMainAbstract.SAVED_CALENDAR_DATE", calendar.getTimeInMillis());

        super.onSaveInstanceState(outState);
    }

    /**
     * Assumes a presenter was created in onCreateView, since it is used here without a null check.
     */
    @Override
    public void onPause() {
        super.onPause();

        MainNavigationActivity mainNavigationActivity = (MainNavigationActivity)getActivity();
        mainNavigationActivity.hideCustomNavigation();

        // Notify the presenter so it can unregister itself
        presenter.unregister();

        // Let the user interact with the UI again
        getDialogHelper().hideProgress();

        // Unsubscribe from updating the View
        getPresenter().setView(null);
        // The view and context are cleared so a paused presenter holds no reference to the
        // activity; onResume sets both again.
        getPresenter().setContext(null);
    }

    /** When item is tapped, forward the request to the presenter. If the presenter
     * says it has returned a Fragment to view, then display it in the launch activity.
     */
    @Override
    public void onItemClick(Object item) {
        // A null fragment means nothing is shown for the tapped item.
        Fragment fragment = presenter.getFragmentForItem(item);

        FragmentActivity activity = getActivity();
        if (fragment != null) {
            ((MainNavigationActivity) activity).navigateTo(fragment);
        }

    }

    @Override
    public void onRefresh() {

        loadSchedule(calendar.getTime());
    }

    protected void setCalendarButtonVisible(boolean visible) {
        if (calendarButton != null) {
            calendarButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setupCustomNavigation(boolean clearFilterData) {
        MainNavigationActivity mainNavigationActivity = (MainNavigationActivity)getActivity();

        mainNavigationActivity.setCustomNavigation(R.layout.schedule_custom_navigation);

        View mainNavigationLayout = mainNavigationActivity.getCustomNavigationView();

        calendarButton = (IconTextView) mainNavigationLayout.findViewById(R.id.schedule_calendar);
        calendarButton.setOnClickListener(view -> AbstractScheduleFragment.this.onCalendarClick(view));

        filterButton = (IconTextView) mainNavigationLayout.findViewById(R.id.schedule_filter);
        setupFilterButton(clearFilterData);

    }

    private void onCalendarClick(View view) {

        getDatePickerDialog().show();
    }

    private void onDateSet(CalendarView view, int year, int monthOfYear, int dayOfMonth) {
        onDatePicked(dayOfMonth, monthOfYear, year);
    }

    /**
     * The dialog is built once, starting on the selected day. Later calls only move it to the date
     * in calendar.
     */
    protected Dialog getDatePickerDialog() {

        if(datePickerDialog == null) {

            // Reads from a copy so the picker's initial fields come from a GregorianCalendar
            // whatever the calendar type of the default locale.
            Calendar initialCalendar = new GregorianCalendar();
            initialCalendar.setTime(calendar.getTime());

            int currentYear = initialCalendar.get(Calendar.YEAR);
            int currentMonth = initialCalendar.get(Calendar.MONTH);
            int currentDate = initialCalendar.get(Calendar.DATE);

            // Create a new instance of the date picker dialog
            datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener, currentYear, currentMonth, currentDate);
        } else {
            // Update the date to show, read from a GregorianCalendar copy as above
            Calendar currentCalendar = new GregorianCalendar();
            currentCalendar.setTime(calendar.getTime());
            int currentYear = currentCalendar.get(Calendar.YEAR);
            int currentMonth = currentCalendar.get(Calendar.MONTH);
            int currentDate = currentCalendar.get(Calendar.DATE);

            datePickerDialog.updateDate(currentYear,currentMonth,currentDate);
        }

        return datePickerDialog;
    }

    private void onDatePicked(int day, int month, int year) {
        // month is zero-based like Calendar.MONTH, so 0 is January. The result is midnight of that
        // day in the default time zone.
        Date date = new GregorianCalendar(year, month, day).getTime();

        setSelectedDate(date);
    }

    protected void setupFilterButton(boolean clearFilterData) {

        // Filter button is unimplemented in this base class
        // so the button is always gone. Subclasses should
        // override and implement the behaviour to show the menu popover
        filterButton.setVisibility(View.GONE);
    }

    /**
     * Returns the Presenter assigned to this view.
     */
    public T getPresenter() {
        return presenter;
    }

    /**
     * The presenter starts on the fragment's current day, so its first load matches the restored
     * or reset date.
     */
    public void setPresenter(T presenter) {
        this.presenter = presenter;

        this.presenter.setView(this);

        presenter.setDate(calendar.getTime());
    }

    /**
     * Reload the schedule with the current selected date.
     */
    protected void reloadSchedule() {
        // Passing null keeps the presenter's current date and only runs load().
        loadSchedule(null);
    }

    /**
     * Will reload the schedule of the current selected Date.
     *
     * @param date Date, New date we want to load, or null if we wish to keep the old date we loaded.
     */
    protected void loadSchedule(Date date) {

        // Blocks only when no refresh or loading indicator is already showing; onItemsLoaded and
        // onLoadError unblock it again.
        if (!isRefreshing() && !isLoading()) {
            getDialogHelper().showProgress();
        }

        // Inform the presenter of the update
        if (date != null) {
            presenter.setDate(date);
        }
        presenter.load();
    }

    protected void setSelectedDate(Date date) {

        CalendarHelper.clearTime(calendar);
        calendar.setTime(date);

        loadSchedule(date);
    }

    /**
     * Schedule Presenter calls this to indicate it has finished loading new data, and the adapter is ready to be used.
     *
     * @param presenter Presenter that had loaded and asking this View to use the adapter.
     * @param adapter   Adapter with the data to display.
     */
    @Override
    public void onItemsLoaded(SchedulePresenter<?> presenter, RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        prepareList();

        // Only the first adapter is kept and given the click listener. It must be a
        // SectionAdapter, and later loads reuse it through attachAdapter.
        if (getAdapter() == null) {
            setAdapter(adapter);

            ((SectionAdapter) adapter).setItemClickListener(this);
        }

        // Restore the visible item position
        restoreListPosition();

        // Enable the UI now that the data is loaded
        getDialogHelper().hideProgress();

        // If we have any pull to refresh loading showing, then hide them
        setRefreshing(false);

        setLoading(false);
    }

    /**
     * Schedule Presenter will notify us if it encountered an error loading data.
     *
     * @param presenter Presenter that couldn't load data.
     * @param message   Error returned.
     */
    @Override
    public void onLoadError(SchedulePresenter<?> presenter, String message) {
        restoreListPosition();

        // Enable the UI again and show the error
        getDialogHelper().hideProgress();
        getDialogHelper().showGenericError();

        // All load errors, means that the data is not being loaded...
        // So the pull to refresh list should always display the refresh
        setRefreshing(false);
        setLoading(false);
    }

    @Override
    public boolean onSearchQuery(String query) {
        // This screen does not handle search queries.
        return false;
    }

    public AppSession getDataManager() {
        return dataManager;
    }

    public Calendar getCalendar() {
        return calendar;
    }
}
