/*
 * Shows the bookable appointment items for one session type over a page of days that starts at the
 * selected date, and pages forward as the user scrolls. loadItems starts a bookable items request
 * and, alongside it, loads the session times and the staff list; each of those two counts a shared
 * two-count latch down once. The items response is handled on a new thread, which waits on that
 * latch, splits and sorts the items, then posts to the fragment's handler to fill the sectioned
 * adapter. loadDate restarts at the first page and loadMore moves daysOffset ahead. onPause
 * cancels every request and releases the latch. The date picker and the staff filter dialog both
 * feed loadDate.
 */
package com.weldaza.fma.views.schedule;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.android.volley.VolleyError;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.data.api.requests.BookableItemsRequest;
import com.weldaza.fma.data.remote.request.SessionTimesRequest;
import com.weldaza.fma.data.api.requests.StaffRequest;
import com.weldaza.fma.model.GetActiveSessionTimesResponse;
import com.weldaza.fma.model.GetBookableItemsResponse;
import com.weldaza.fma.model.GetStaffResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.model.Time;
import com.weldaza.fma.model.helpers.ScheduleItemHelper;
import com.weldaza.fma.model.helpers.StaffSortOrderComparator;
import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.schedule.adapters.AppointmentItemsAdapter;
import com.weldaza.fma.views.pos.adapters.SectionAdapter;
import com.weldaza.fma.views.dialogs.MultiChoiceDialog;
import com.weldaza.fma.views.widgets.calendarview.DatePickerDialog;
import com.weldaza.fma.views.widgets.calendarview.CalendarView;
import com.weldaza.hardcorepilates.R;
import com.joanzapata.iconify.widget.IconTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Provides the appointment items view for the schedule.
 */
@SuppressWarnings({ "FieldCanBeLocal", "WeakerAccess", "unused", "Convert2Lambda", "Anonymous2MethodRef" })
public class AppointmentItemsFragment extends BaseContentFragment implements
        SectionAdapter.ItemClickListener, AppointmentCallbacks.AppointmentListener {

    // Read from the fragment arguments; loadItems and loadSessionTimes both use its id in their
    // requests.
    private SessionType sessionType;
    // Read from gym settings on each resume; picks date-then-staff or staff-only sorting in
    // processBookableItems.
    private boolean sortByDate;
    private Calendar selectedDate;
    // Days from selectedDate to the first day of the page being loaded; 0 for the first page,
    // grown by loadMore.
    private int daysOffset;
    private AppSession sessionManager;
    // True until the next display after a loadDate, which then resets the adapter before adding
    // items.
    private boolean firstLoad = true;
    private DateFormat dateFormat = new SimpleDateFormat("EEEE / MMMM dd");
    // Cached session times; loadSessionTimes requests them only while this is null, and it
    // survives recreation through the saved Bundle.
    private ArrayList<Time> activeTimes;
    private StaffRequest staffRequest;
    private ArrayList<Staff> staffList;
    private SessionTimesRequest sessionTimesRequest;
    // Count of 2, one each for session times and staff; a new latch is made per loadItems call.
    private CountDownLatch loadLatch;
    private BookableItemsRequest bookableItemsRequest;
    @SuppressWarnings("CanBeFinal")
    private Handler handler = new Handler();
    private MultiChoiceDialog staffDialog;
    protected IconTextView calendarButton;
    private DatePickerDialog datePickerDialog;
    // Staff chosen in the filter dialog, passed to BookableItemsRequest to narrow the items; null
    // until chosen or restored.
    private ArrayList<Staff> selectedStaff;
    @SuppressWarnings("CanBeFinal")
    private DatePickerDialog.OnDateSetListener dateSetListener = (view, year, monthOfYear, dayOfMonth)
            -> onCalendarDateSet(view, year, monthOfYear, dayOfMonth);
    // Receives the filter dialog's choice and reloads the schedule with it.
    private MultiChoiceDialog.SelectionListener<Staff> staffSelectedListener = new MultiChoiceDialog.SelectionListener<Staff>() {
        @Override
        public void onSelected(List<Staff> selectedItems) {
            selectedStaff = new ArrayList<>(selectedItems);
            // Reloads from the current day rather than selectedDate, so choosing staff also moves
            // the window back to today at the first page.
            loadDate(Calendar.getInstance().getTime());
        }
    };

    // Bridges the date picker callback to loadDateFromFields, whose parameters are in day, month,
    // year order.
    private void onCalendarDateSet(CalendarView view, int year, int monthOfYear, int dayOfMonth) {
        loadDateFromFields(dayOfMonth, monthOfYear, year);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            sessionType = (SessionType) args.getSerializable("ScheduleAppointmentItemsFragment.ARGS_SESSION_TYPE");
        }

        // Establish defaults = those that don't get saved in the instance state
        selectedDate = Calendar.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The session is set here because setupToolbar below reads gym settings and filter flags
        // from it.
        sessionManager = getApp().getSession();

        View v = inflater.inflate(R.layout.fragment_appointments_items, container, false);

        // A restored activeTimes that is not null lets loadSessionTimes skip its request on the
        // next load.
        if (savedInstanceState != null) {
            daysOffset = savedInstanceState.getInt(SAVE_DAYSOFFSET);
            selectedStaff = savedInstanceState.getParcelableArrayList(SAVE_SELECTEDSTAFF);
            activeTimes = savedInstanceState.getParcelableArrayList(SAVE_ACTIVE_TIMES);
        } else {
            daysOffset = 0;
        }
        // Must follow the session lookup above, since it reads the session's gym settings.
        setupToolbar();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainNavigationActivity) getActivity()).showCustomNavigation();

        sessionManager = getApp().getSession();

        // With no gym or no settings, sortByDate falls back to false, so items sort by staff name.
        GymSettings gymSettings = sessionManager.getGym() != null ? sessionManager.getGym()
                .getSettings() : null;
        sortByDate = gymSettings != null ? gymSettings.getSortAppointmentsByDate() : false;

        if (isListReady()) {
            // Loads the schedule (again) on every resume once the list's views exist.
            loadDate(selectedDate.getTime());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainNavigationActivity) getActivity()).hideCustomNavigation();

        if (bookableItemsRequest != null) {
            bookableItemsRequest.cancel();
            bookableItemsRequest = null;
        }
        if (sessionTimesRequest != null) {
            sessionTimesRequest.cancel();
            sessionTimesRequest = null;
        }
        if (staffRequest != null) {
            staffRequest.cancel();
            staffRequest = null;
        }
        // A processing thread waiting on the requests cancelled here is let go and shows nothing.
        if (loadLatch != null) {
            while (loadLatch.getCount() > 0) {
                loadLatch.countDown();
            }
            loadLatch = null;
        }

        setLoading(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(SAVE_DAYSOFFSET, daysOffset);
        outState.putParcelableArrayList(SAVE_SELECTEDSTAFF, selectedStaff);
        outState.putParcelableArrayList(SAVE_ACTIVE_TIMES, activeTimes);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemClick(Object item) {
        // Navigates only when a fragment exists for the tapped item and the host is the main
        // navigation activity.
        Fragment frag = ActivityNavigator.createFragment((ScheduleItem) item);
        if (frag != null && getActivity() instanceof MainNavigationActivity) {
            ((MainNavigationActivity) getActivity()).navigateTo(frag);
        }
    }

    private void setupToolbar() {
        MainNavigationActivity mainActivity = (MainNavigationActivity) getActivity();

        mainActivity.setCustomNavigation(R.layout.schedule_custom_navigation);

        View view = mainActivity.getCustomNavigationView();

        calendarButton = (IconTextView) view.findViewById(R.id.schedule_calendar);
        calendarButton.setOnClickListener(v -> onCalendarClick(v));

        IconTextView filterButton = (IconTextView) view.findViewById(R.id.schedule_filter);

        // These are the same checks loadStaff uses to skip loading staff, so when the button is
        // hidden staffList is never fetched here.
        if (sessionManager.getGym().getSettings().getHideScheduleFilter() || sessionManager.isFilterDisabled()) {
            filterButton.setVisibility(View.GONE);
        } else {
            filterButton.setVisibility(View.VISIBLE);
            filterButton.setOnClickListener(v -> onFilterClick(v));
        }
    }

    private void onCalendarClick(View v) {
        getDatePickerDialog().show();
    }

    private void onFilterClick(View v) {
        // Lists staffList as last loaded, with selectedStaff preselected; the listener above
        // handles the choice.
        staffDialog = MultiChoiceDialog.newInstance(getString(R.string.select_staff), staffList,
                selectedStaff, AbsListView.CHOICE_MODE_MULTIPLE, staffSelectedListener);
        staffDialog.setDismissible(true);

        staffDialog.show(getFragmentManager(), null);
    }

    protected Dialog getDatePickerDialog() {
        // Created once and reused, so it opens at selectedDate as it stood on the first click.
        if (datePickerDialog == null) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(selectedDate.getTime());
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
        }

        return datePickerDialog;
    }

    @Override
    public void onRefresh() {
        // Reloads the selected date, which also drops any pages added by loadMore.
        loadDate(selectedDate.getTime());
    }

    @Override
    public void loadMore() {
        GymSettings gymSettings = sessionManager.getGym() != null ? sessionManager.getGym()
                .getSettings() : null;
        Integer daysOpen = gymSettings.getAppointmentsDaysAhead();
        // Moves the window forward one full page: with 7 days ahead and an offset of 0, the next
        // load covers days 7 to 13 after selectedDate. Without a gym value the page is 7 days, as
        // in loadItems.
        daysOffset += daysOpen != null ? daysOpen : 7;
        loadItems(selectedDate.getTime());
    }

    private void loadDate(Date date) {
        // Sets the date, returns to the first page and marks the next display as fresh before
        // loading.
        selectedDate.setTime(date);
        daysOffset = 0;
        firstLoad = true;
        loadItems(date);
    }

    private void loadDateFromFields(int day, int month, int year) {
        loadDate(new GregorianCalendar(year, month, day).getTime());
    }

    private void loadItems(Date date) {
        // The session times and staff requests both count down this latch; the items are only
        // displayed once both have finished. A processing thread still waiting on the last load's
        // latch, whose requests are cancelled below, is let go and shows nothing.
        if (loadLatch != null) {
            while (loadLatch.getCount() > 0) {
                loadLatch.countDown();
            }
        }
        loadLatch = new CountDownLatch(2);

        GymSettings gymSettings = sessionManager.getGym() != null ? sessionManager.getGym()
                .getSettings() : null;
        // Page length in days, 7 when the gym gives none; it sets both the request's end date and
        // the section count.
        int daysOpen = gymSettings.getAppointmentsDaysAhead() != null ? gymSettings
                .getAppointmentsDaysAhead() : 7;
        // The full loading view shows only when no pull-to-refresh or load-more indicator is
        // already showing.
        if (!isRefreshing() && !isLoadingMore()) {
            setLoading(true);
        }

        // Cancels the earlier items request so its response does not land after this newer load.
        if (bookableItemsRequest != null) {
            bookableItemsRequest.cancel();
        }

        // With the selected date as day 0, daysOffset 7 and daysOpen 7, the request spans day 7
        // through day 13; the end is inclusive, hence the minus one.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_YEAR, daysOffset);
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(cal.getTime());
        endCal.add(Calendar.DAY_OF_YEAR, daysOpen - 1);

        // The response closure captures cal, which displayBookableItems later advances to build
        // the day titles.
        bookableItemsRequest = new BookableItemsRequest(sessionType.getId(), selectedStaff, cal.getTime(), endCal
                .getTime(), error -> onBookableItemsError(error), response -> processBookableItemsAsync(
                cal, response));
        bookableItemsRequest.execute();

        // Each of these counts the latch down exactly once, right away when cached or skipped, or
        // when its request finishes or fails.
        loadSessionTimes();
        loadStaff();
    }

    // The latch is left alone here; the session times and staff loads still count it down
    // themselves.
    private void onBookableItemsError(VolleyError error) {
        setLoading(false);
        // Hide the loading view
        setRefreshing(false);
        setLoadingMore(false);
        getDialogHelper().showGenericError();
    }

    private void processBookableItemsAsync(final Calendar cal, final GetBookableItemsResponse response) {
        // Captures the latch of the load this response belongs to, so the later check against
        // loadLatch can tell whether a newer load or a pause came since.
        CountDownLatch latch = loadLatch;
        // A separate thread because latch.await blocks until both other loads finish.
        Thread thread = new Thread(() -> processBookableItems(response, cal, latch));
        thread.start();
    }

    private void processBookableItems(final GetBookableItemsResponse response, final Calendar cal,
            final CountDownLatch latch) {
        // Wait for the active times and staff before we try and display.
        try {
            // On interruption the thread goes on and builds the items anyway.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        GymSettings gymSettings = sessionManager.getGym() != null ? sessionManager.getGym()
                .getSettings() : null;

        // Needs gym settings to exist but reads the flag from the location settings.
        boolean startTimeByBookTime = gymSettings != null ? sessionManager.getLocationSettings().getApptStartByBookTime() : false;
        // Splits items by the active session times; after a session times error this gets an empty
        // list rather than null.
        List<ScheduleItem> items = ScheduleItemHelper.splitScheduleItemsByTimeLength(response.getScheduleItems(),
                activeTimes, startTimeByBookTime);

        // Same 7-day fallback as loadItems, so section count matches the requested span.
        Integer apptsDaysAhead = gymSettings != null && gymSettings.getAppointmentsDaysAhead() != null ? gymSettings.getAppointmentsDaysAhead() : 7;

        // Sort the items by either their date or the staff member name/id
        if (sortByDate) {
            Collections.sort(items,
                    GetBookableItemsResponse.getItemComparatorByDateThenStaffName());
        } else {
            Collections.sort(items, GetBookableItemsResponse.getItemComparatorByStaffName());
        }

        // handler was created with the fragment, so display runs on that thread's looper, where
        // the adapter and views are touched; a load let go by a pause or a newer load shows nothing.
        handler.post(() -> {
            if (latch == loadLatch) {
                displayBookableItems(gymSettings, apptsDaysAhead, cal, items);
            }
        });
    }

    /**
     * Displays the given items.
     *
     * @param gymSettings
     *            gym settings containing configuration info
     * @param apptsDaysAhead
     *            the number of days ahead we have appointments
     * @param cal
     *            the calendar positioned at the first day to display
     * @param items
     *            the list of items to display
     */
    private void displayBookableItems(GymSettings gymSettings, Integer apptsDaysAhead, Calendar cal,
            List<ScheduleItem> items) {
        // The adapter is created on the first display and reused for later pages.
        AppointmentItemsAdapter adapter = (AppointmentItemsAdapter) getAdapter();

        if (adapter == null) {
            adapter = new AppointmentItemsAdapter(getActivity(), new ArrayList<>(),
                    gymSettings);
            setAdapter(adapter);
            adapter.setItemClickListener(this);
        }

        // Only a load started by loadDate resets the adapter; a load from loadMore finds
        // firstLoad false and keeps the existing content.
        if (firstLoad) {
            adapter.reset();
            firstLoad = false;
        }

        // Set the day titles.
        String[] titles = new String[apptsDaysAhead];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = dateFormat.format(cal.getTime());
            cal.add(Calendar.DATE, 1);
        }

        adapter.setSectionTitles(titles);

        // Set the items.
        adapter.setItems(items);

        setLoadingMore(false);

        setRefreshing(false);
        // Clearing the finished request keeps onPause from cancelling a request that is already
        // done.
        bookableItemsRequest = null;
        setLoading(false);
    }

    private void loadSessionTimes() {
        // Session times are fetched only once; after that, or after a restore, the cached list is
        // reused for every load.
        if (activeTimes == null) {
            if (sessionTimesRequest != null) {
                sessionTimesRequest.cancel();
            }

            Integer sessionTypeId = sessionType.getId();
            // Covers today from midnight to 23:59:00, whatever date is selected.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Date startDate = cal.getTime();

            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            Date endDate = cal.getTime();

            sessionTimesRequest = new SessionTimesRequest(sessionTypeId, startDate, endDate, error -> onSessionTimesError(error), response -> onSessionTimesLoaded(response));
            sessionTimesRequest.execute();
        } else {
            // Cached times need no request, so this load's share of the latch is released at once.
            loadLatch.countDown();
        }
    }

    private void onSessionTimesError(VolleyError error) {
        sessionTimesRequest = null;

        // If we failed to load the session times, set this to an empty list so that the check
        // for null only works after we run the first time.
        activeTimes = new ArrayList<>();
        loadLatch.countDown();
    }

    private void onSessionTimesLoaded(GetActiveSessionTimesResponse response) {
        // A null times list becomes empty, so the cache is filled and not requested again.
        if (response.getTimes() != null) {
            activeTimes = new ArrayList<>(response.getTimes());
        } else {
            activeTimes = new ArrayList<>();
        }

        sessionTimesRequest = null;
        loadLatch.countDown();
    }

    private void loadStaff() {
        // Skipped, staff count the latch down at once so the items display does not wait on them.
        GymSettings gymSettings = sessionManager.getGym().getSettings();

        // Don't need to load staff if this is set to hidden.
        if (gymSettings.getHideScheduleFilter() || sessionManager.isFilterDisabled() || !sessionManager.canLoadStaff()) {
            loadLatch.countDown();
            return;
        }

        // Cancels any staff request still in flight before deciding whether a new one is needed.
        if (staffRequest != null) {
            staffRequest.cancel();
        }

        // Staff are fetched only while the list is null; restoreState can also supply it.
        if (staffList == null) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Date startDate = cal.getTime();

            // Asks for staff with the appointment-instructor role from the start of today.
            staffRequest = new StaffRequest(startDate, new String[] { "AppointmentInstructor" }, error
                    -> onStaffError(error), response -> onStaffLoaded(response));
            staffRequest.execute();
        } else {
            loadLatch.countDown();
        }
    }

    private void onStaffError(VolleyError error) {
        // staffList stays null after a failure, so the next load asks for staff again.
        loadLatch.countDown();
    }

    private void onStaffLoaded(GetStaffResponse response) {
        // Copied and sorted by staff sort order, which is the order the filter dialog lists them
        // in.
        staffList = new ArrayList<>(response.getStaffMembers());
        Collections.sort(staffList, new StaffSortOrderComparator());

        staffRequest = null;
        loadLatch.countDown();
    }

    @Override
    public boolean onSearchQuery(String query) {
        // Returns false so searches are not handled by this screen.
        return false;
    }

    @Override
    public Map<String, Object> saveState() {
        // Carries the staff list across in a map, in addition to the saved Bundle keys.
        Map<String, Object> state = new ArrayMap<>();
        state.put(SAVE_STAFF_LIST, staffList);
        return state;
    }

    @Override
    public void restoreState(Map<String, Object> state) {
        // Unchecked cast; expects the list saved by saveState under the same key.
        staffList = (ArrayList<Staff>) state.get(SAVE_STAFF_LIST);
    }

    // Tells the base fragment this screen uses the custom toolbar navigation set up in
    // setupToolbar.
    protected boolean usesCustomHeader() {
        return true;
    }

    /************************************
     * Saved State Constants
     ************************************/
    private static final String SAVE_DAYSOFFSET = "ScheduleAppointmentItemsFragment.SAVE_DAYSOFFSET";
    // Keys for the saved Bundle and state map; each must match between save and restore.
    private static final String SAVE_SELECTEDSTAFF = "ScheduleAppointmentItemsFragment.Fragment.SAVE_SELECTEDSTAFF";
    private static final String SAVE_ACTIVE_TIMES = "ScheduleAppointmentItemsFragment.SAVE_ACTIVE_TIMES";
    private static final String SAVE_STAFF_LIST = "ScheduleAppointmentItemsFragment.SAVE_STAFF_LIST";
}
