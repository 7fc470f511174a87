package com.weldaza.fma.views.schedule;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.android.volley.VolleyError;
import com.weldaza.fma.model.GetStaffResponse;
import com.weldaza.fma.data.api.requests.StaffRequest;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.views.schedule.adapters.ScheduleAdapter;
import com.weldaza.fma.views.schedule.adapters.presenters.ScheduleClassesPresenter;
import com.weldaza.fma.views.schedule.adapters.presenters.SchedulePresenter;
import com.weldaza.fma.views.dialogs.MultiChoiceDialog;
import com.weldaza.hardcorepilates.R;
import com.galrelor.converters.DomainConverter;
import com.galrelor.domain.Enrollment;
import com.galrelor.domain.Staff;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Class schedule screen with an instructor filter. The full staff list travels through
 * saveState and restoreState, and with the selection in the instance-state bundle.
 */
public class ScheduleClassesFragment extends AbstractScheduleFragment<ScheduleClassesPresenter> implements AppointmentCallbacks.AppointmentListener {

    // The staff data returned by the server and maintained in the view
    private ArrayList<Staff> allStaff;

    // The currently selected/filtered staff
    private ArrayList<Staff> selectedStaff;

    // In-progress request to retrieve all staff for filtering
    private StaffRequest staffRequest;

    /**
     * Reset in createPresenter so each new presenter scrolls to its initial position only on its
     * first load.
     */
    private boolean scrolledToSelection = false;

    // Used to track the last filter key that we loaded (i.e. so we know if we need to reload the schedule)
    private String lastFilterKey;

    private static final String SAVED_SELECTED_STAFF = "ScheduleClasses.SAVED_SELECTED_STAFF";
    private static final String SAVED_ALL_STAFF = "ScheduleClasses.SAVED_ALL_STAFF";


    private MultiChoiceDialog.SelectionListener<Staff> staffFilterListener = new MultiChoiceDialog.SelectionListener<Staff>() {
        @Override
        public void onSelected(List<Staff> selectedItems) {

            // Copied so that later changes to the dialog's list leave the active filter unchanged.
            selectedStaff = new ArrayList<>(selectedItems);

            // Need to notify the adapter that the filter changed
            ScheduleAdapter adapter = (ScheduleAdapter)getAdapter();
            adapter.setSelectedStaff(selectedStaff);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The staff and the selection come back before super sets up the filter, so a recreated
        // screen keeps both; the first load applies the selection to the new list.
        if (savedInstanceState != null) {
            allStaff = savedInstanceState.getParcelableArrayList(SAVED_ALL_STAFF);
            selectedStaff = savedInstanceState.getParcelableArrayList(SAVED_SELECTED_STAFF);
        }

        // Show the schedule data
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Track the staff and any saved, selected staff
        outState.putParcelableArrayList(SAVED_ALL_STAFF, allStaff);
        outState.putParcelableArrayList(SAVED_SELECTED_STAFF, selectedStaff);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemsLoaded(SchedulePresenter<?> presenter, RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {

        super.onItemsLoaded(presenter, adapter);

        if (!scrolledToSelection) {
            scrolledToSelection = true;
            // We only want to jump to section the first time our data is loaded, after the staff
            // selection the screen holds has filtered the new list
            ScheduleAdapter scheduleAdapter = (ScheduleAdapter)adapter;
            scheduleAdapter.setSelectedStaff(selectedStaff);
            int position = scheduleAdapter.getInitialPosition();

            // Reposition the list
            if (getView() != null) {
                // Posted so the scroll runs after layout; scrollToPosition checks the list and
                // its layout manager again because either may be gone by then.
                getView().post( () -> scrollToPosition(position));
            }
        }
    }

    private void scrollToPosition(int position) {

        if (getRecyclerView() != null && getRecyclerView().getLayoutManager() != null) {
            getRecyclerView().getLayoutManager().scrollToPosition(position);
        }
    }

    @Override
    protected void createPresenter() {

        scrolledToSelection = false;
        setCalendarButtonVisible(true);

        setPresenter(new ScheduleClassesPresenter(getActivity(), getDataManager(), mboTab));
    }

    @Override
    protected boolean isScheduleEmpty() {
        // Let the presenter know if there is any data to show
        return !getPresenter().hasData();
    }

    @Override
    protected void onReloadRequested() {
        reloadSchedule();
    }

    /**
     * On the first call lastFilterKey is null, so nothing is cleared. Only a key that differs from
     * the previous call clears the adapter's staff filter.
     */
    @Override
    protected void setupFilterButton(boolean clearFilterData) {

        // We need to know if our filter key changed
        if (lastFilterKey != null && !lastFilterKey.equals(getDataManager().getFilterKey())) {

            // Filter key changed, so clear the adapter's staff filter
            if (getAdapter() != null) {
                ScheduleAdapter adapter = (ScheduleAdapter)getAdapter();
                adapter.clearStaffFilter();
            }
        }

        // Track any future key changes
        lastFilterKey = getDataManager().getFilterKey();

        // Logic is inverted, so we show it when HideScheduleFilter is false
        boolean displayFilter = !getDataManager().getGym().getSettings().getHideScheduleFilter()
                && !getDataManager().isFilterDisabled();
        if (displayFilter) {
            // clearFilterData comes from a reload request and forces the staff list to be fetched
            // again.
            loadStaff(clearFilterData);

            // Update the filter state
            filterButton.setVisibility(View.VISIBLE);
            filterButton.setOnClickListener(view -> ScheduleClassesFragment.this.onFilterClick(view));
        } else {
            // Hide the filter button
            filterButton.setVisibility(View.GONE);
        }
    }

    private void onFilterClick(View view) {

        PopupMenu popupMenu = new PopupMenu(getContext(), view);

        // The string resource id is used as both the item id and its title; onFilterMenuItemClick
        // matches on that id.
        popupMenu.getMenu().add(Menu.NONE, R.string.filter_staff_title, 1, R.string.filter_staff_title);

        popupMenu.setOnMenuItemClickListener(item -> onFilterMenuItemClick(item));

        // showing popup menu
        popupMenu.show();
    }

    private boolean onFilterMenuItemClick(MenuItem item) {

        if (item.getItemId() == R.string.filter_staff_title) {
            // Show the staff filter dialog
            MultiChoiceDialog.newInstance(getString(R.string.select_staff), allStaff, selectedStaff, AbsListView.CHOICE_MODE_MULTIPLE, staffFilterListener)
                    .show(getFragmentManager(), null);
        }
        // Returning false leaves the click unconsumed.
        return false;
    }

    /**
     * Reuses a non-empty staff list unless clearFilterData is set. An empty list, for example
     * after an error, is always fetched again.
     */
    private void loadStaff(boolean clearFilterData) {
        // Cancel any pending requests
        if (staffRequest != null) {
            // Cancelled before the early return so that an older response cannot overwrite a list
            // that is being kept.
            staffRequest.cancel();
        }

        // Check to make sure that we need any staff list data
        if (!clearFilterData && allStaff != null && !allStaff.isEmpty()) {
            // No need to reload the staff filter
            return;
        }

        // Request the list of class instructors
        Calendar tempCalendar = Calendar.getInstance();
        // Instructors are requested for today at midnight, not for the day selected in the
        // schedule.
        CalendarHelper.clearTime(tempCalendar);
        Date day = tempCalendar.getTime();
        String[] valueTags = new String[]{"ClassInstructor"};

        staffRequest = new StaffRequest(day, valueTags, error -> onStaffError(error), response -> onStaffLoaded(response));
        staffRequest.execute();
    }

    /**
     * Both lists are emptied in place rather than nulled, so the next loadStaff fetches again.
     */
    private void onStaffError(VolleyError error) {
        if (allStaff != null) {
            allStaff.clear();
        }
        if (selectedStaff != null) {
            selectedStaff.clear();
        }

        staffRequest = null;
    }

    private void onStaffLoaded(GetStaffResponse response) {

        staffRequest = null;

        if (allStaff == null) {
            allStaff = new ArrayList<>();
        } else {
            allStaff.clear();
        }

        // The selection is dropped whenever the list is replaced, even when an unsuccessful
        // response leaves allStaff empty.
        if (selectedStaff != null) {
            selectedStaff.clear();
        }

        if (response.isSuccess()) {

            for (com.weldaza.fma.model.Staff staff : response.getStaffMembers()) {
                allStaff.add(DomainConverter.convertStaff(staff));
            }

        }
    }

    @Override
    public void onItemClick(Object item) {

        super.onItemClick(item);

        if (item != null && item instanceof Enrollment) {
            Enrollment enrollment = (Enrollment)item;
            AnalyticsTracker.getInstance().trackEvent("(Schedule) | Tapped Segment",
                    "Program type", "Single day enrollment",
                    "Class instance ID", enrollment.getId(),
                    "Class type ID", enrollment.getClassTypeId(),
                    "Class description ID", enrollment.getClassDescriptionId(),
                    "Class status", enrollment.getStatusEnum()
            );
        }
    }

    @Override
    public Map<String, Object> saveState() {

        Map<String, Object> state = new ArrayMap<>();

        // Only allStaff goes into this map; the instance-state bundle keeps it with selectedStaff.
        state.put(SAVED_ALL_STAFF, allStaff);

        return state;
    }

    @Override
    public void restoreState(@NonNull Map<String, Object> map) {
        //noinspection unchecked
        allStaff = (ArrayList<Staff>)map.get(SAVED_ALL_STAFF);
    }
}
