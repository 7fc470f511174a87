/*
 * Shows the class schedule through the shared schedule base, using a ClassSegmentsAdapter as
 * presenter and ClassItemsAdapter for filtering. A staff filter is added on top: a popup menu
 * opens a multi-choice dialog, and the chosen staff are applied to the adapter without reloading.
 * The class-instructor staff list is fetched once and cached in allStaff, kept across recreation,
 * and refetched when forced or empty. After each new presenter's first load, the staff selection
 * is applied and the list scrolls to its initial position. A change of location clears the
 * adapter.
 */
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.data.api.requests.StaffRequest;
import com.weldaza.fma.model.GetStaffResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.views.schedule.adapters.ClassItemsAdapter;
import com.weldaza.fma.views.schedule.adapters.presenters.SchedulePresenter;
import com.weldaza.fma.views.schedule.adapters.segments.ClassSegmentsAdapter;
import com.weldaza.fma.views.dialogs.MultiChoiceDialog;
import com.weldaza.hardcorepilates.R;
import com.galrelor.converters.DomainConverter;
import com.galrelor.domain.FavoriteClass;
import com.galrelor.domain.Staff;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess", "unused", "Convert2Lambda", "Anonymous2MethodRef"})
public class ClassItemsFragment extends AbstractScheduleFragment<ClassSegmentsAdapter> implements AppointmentCallbacks.AppointmentListener {

    // False after createPresenter, true once that presenter's first load has applied the filter
    // and scrolled.
    private boolean scrolledToSelection = false;
    private StaffRequest staffRequest;
    // Cached class instructors; an empty list makes loadStaff fetch again.
    private ArrayList<Staff> allStaff;
    private ArrayList<Staff> selectedStaff;
    // Location id from the last setupFilterButton call, used to spot a location change.
    private String selectedLocation;

    private MultiChoiceDialog.SelectionListener<Staff> staffSelectedListener = new MultiChoiceDialog.SelectionListener<Staff>() {
        @Override
        public void onSelected(List<Staff> selectedItems) {
            selectedStaff = new ArrayList<>(selectedItems);
            // Applies the filter straight to the current adapter; no new load is made.
            if (getAdapter() != null) ((ClassItemsAdapter) getAdapter()).setSelectedStaff(selectedStaff);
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
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both lists go into the Bundle so a recreated screen keeps the list and the selection.
        outState.putParcelableArrayList(SAVED_ALL_STAFF, allStaff);
        outState.putParcelableArrayList(SAVED_SELECTED_STAFF, selectedStaff);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemsLoaded(SchedulePresenter<?> presenter, RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        super.onItemsLoaded(presenter, adapter);
        // Scrolls to the selected position once per presenter; createPresenter clears the flag.
        // The staff selection the screen holds filters the new presenter's list first.
        if (!scrolledToSelection) {
            scrolledToSelection = true;
            ((ClassItemsAdapter) adapter).setSelectedStaff(selectedStaff);
            // Position is read now, before the deferred scroll runs.
            final int scrollPosition = ((ClassItemsAdapter) adapter).getInitialPosition();
            if (getView() != null) {
                // Posted so the scroll runs on a later turn of the main loop, after this callback
                // returns.
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        // The view or its layout manager may be gone by the time the post runs.
                        if (getRecyclerView() != null && getRecyclerView().getLayoutManager() != null)
                            getRecyclerView().getLayoutManager().scrollToPosition(scrollPosition);
                    }
                });
            }
        }
    }


    @Override
    protected void createPresenter() {
        // Clearing the flag lets the next first load scroll and filter again.
        scrolledToSelection = false;
        // Classes are date-based, so the calendar button is shown, unlike the segments screen.
        setCalendarButtonVisible(true);
        setPresenter(new ClassSegmentsAdapter(getActivity(), getDataManager(), mboTab));
    }

    @Override
    public void onItemClick(Object item) {
        super.onItemClick(item);
        // Only FavoriteClass items are tracked, with their instance, type, description and status.
        if (item != null && item instanceof FavoriteClass) {
            FavoriteClass favoriteClass = (FavoriteClass) item;

            AnalyticsTracker.getInstance().trackEvent("(Schedule) | Tapped Segment",
                    "Program type", "Class",
                    "Class instance ID", favoriteClass.getId(),
                    "Class type ID", favoriteClass.getClassTypeId(),
                    "Class description ID", favoriteClass.getClassDescriptionId(),
                    "Class status", favoriteClass.getStatusEnum()
            );
        }
    }

    @Override
    protected boolean hasContent() {
        // Content is judged by the presenter, not by the adapter.
        return !getPresenter().isEmpty();
    }

    @Override
    protected void loadMore() {
        // Paging here reloads the whole schedule.
        reloadSchedule();
    }

    @Override
    protected void setupFilterButton(boolean shouldForceReload) {
        // On the first call selectedLocation is null, so only a later change to another location
        // clears the list.
        if(selectedLocation != null
                && !selectedLocation.equals(getDataManager().getLocationId())
                && getAdapter() != null) {
            ((ClassItemsAdapter) getAdapter()).clear();
        }

        selectedLocation = getDataManager().getLocationId();
        GymSettings settings = getDataManager().getGym() != null
                ? getDataManager().getGym().getSettings() : null;

        // Hide the filter button when the schedule filter is turned off
        if(settings == null || settings.getHideScheduleFilter() || getDataManager().isFilterDisabled()) {
            filterButton.setVisibility(View.GONE);
            return;
        }

        // Staff load only when the filter is shown; a hidden filter returns before this.
        loadStaff(shouldForceReload);
        filterButton .setVisibility(View.VISIBLE);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(getContext(), view);
                // The string resource id is also the menu item id, matched in the click handler
                // below.
                popup.getMenu().add(Menu.NONE, R.string.filter_staff_title, 1, R.string.filter_staff_title);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getItemId() == R.string.filter_staff_title) {
                            MultiChoiceDialog staffDialog = MultiChoiceDialog.newInstance(
                                    getString(R.string.select_staff), allStaff, selectedStaff,
                                    AbsListView.CHOICE_MODE_MULTIPLE, staffSelectedListener);
                            staffDialog.setDismissible(true);

                            staffDialog.show(getFragmentManager(), null);

                        }
                        // Returning false reports the click as unhandled to the popup.
                        return false;
                    }
                });
                popup.show();
            }
        });
    }

    private void loadStaff(boolean shouldForceReload) {
        // Any request in flight is cancelled, even when the cache means no new one starts.
        if (staffRequest != null) {
            staffRequest.cancel();
        }

        // Reloads when forced, or when the cache is missing or empty, as after an error.
        if (shouldForceReload || allStaff == null || allStaff.isEmpty()) {

            Calendar cal = Calendar.getInstance();
            // Starts from today with the time part cleared.
            CalendarHelper.clearTime(cal);
            Date startDate = cal.getTime();

            staffRequest = new StaffRequest(startDate, new String[]{"ClassInstructor"},
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Both lists are emptied but kept, so the next loadStaff call retries.
                            if (allStaff != null) {
                                allStaff.clear();
                            }
                            if (selectedStaff != null) {
                                selectedStaff.clear();
                            }
                            staffRequest = null;
                        }
                    }, new Response.Listener<GetStaffResponse>() {
                @Override
                public void onResponse(GetStaffResponse response) {
                    staffRequest = null;

                    if (allStaff == null) {
                        allStaff = new ArrayList<>();
                    } else {
                        allStaff.clear();
                    }

                    // Every finished response clears the selection, including one restored from
                    // saved state.
                    if (selectedStaff != null) {
                        selectedStaff.clear();
                    }

                    // An unsuccessful response leaves allStaff empty, so the next
                    // loadStaff call retries.
                    if (response.isSuccess()) {
                        // Converts each model staff member into the domain type the dialog and
                        // adapter use.
                        for (com.weldaza.fma.model.Staff staff : response.getStaffMembers()) {
                            allStaff.add(DomainConverter.convertStaff(staff));
                        }
                    }
                }
                });

            staffRequest.execute();
        }
    }


    @Override
    public Map<String, Object> saveState() {
        Map<String, Object> state = new ArrayMap<>();
        // allStaff is kept through this state map too; the saved Bundle holds it with selectedStaff.
        state.put(SAVED_ALL_STAFF, allStaff);
        return state;
    }

    @Override
    public void restoreState(@NonNull Map<String, Object> state) {
        // Unchecked cast; expects the list put by saveState under this key.
        allStaff = (ArrayList<Staff>) state.get(SAVED_ALL_STAFF);
    }

    /**********************************************
     * Constants for bundling
     **********************************************/
    private static final String SAVED_ALL_STAFF = "ScheduleClasses.SAVED_ALL_STAFF";
    // Bundle keys; each must match between onSaveInstanceState and onCreateView.
    private static final String SAVED_SELECTED_STAFF = "ScheduleClasses.SAVED_SELECTED_STAFF";

}
