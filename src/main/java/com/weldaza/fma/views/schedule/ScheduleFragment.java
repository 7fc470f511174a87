/*
 * Hosts the schedule lists under tabs. The tab list is taken from the session's tab names, keeping
 * only the three known names and falling back to a single Classes tab. Selecting a tab puts a new
 * list fragment, with the tab in its arguments, into the content area. The day bar buttons move
 * the current list's date through AbstractScheduleFragment's getCalendar and setSelectedDate. The
 * selected tab index is saved with the state, and a list that is still in place is kept when the
 * view is rebuilt.
 */
package com.weldaza.fma.views.schedule;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.session.AppSession;
import com.weldaza.hardcorepilates.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The schedule: one tab per schedule the gym offers (its tabs named "Classes" and
 * "Enrollments" and "Appointments"; the classes when it names none), with the tab's list below, and a day bar
 * (previous day, today, next day) for the class list. The class list is ScheduleClassesFragment
 * when the gym lists workshops with its classes, ClassItemsFragment otherwise; enrollments are
 * MultidayEnrollmentFragment, appointments AppointmentSegmentsFragment.
 */
public class ScheduleFragment extends BaseFragment {

    /**
     * The session's tab names must equal these exactly, case included, to become tabs.
     */
    static final String TAB_CLASSES = "Classes";
    static final String TAB_ENROLLMENTS = "Enrollments";
    static final String TAB_APPOINTMENTS = "Appointments";

    private static final String SAVED_TAB = "ScheduleFragment.SAVED_TAB";
    /**
     * Key under which showTab puts the MBOTab in each list's arguments.
     */
    private static final String ARG_TAB_DATA = "ScheduleMainAbstract.ARG_TAB_DATA";

    /**
     * Tabs in the session's order. A name listed twice gives two tabs.
     */
    private final List<MBOTab> tabs = new ArrayList<>();
    /**
     * Index into tabs and into the TabLayout, which are built in the same order; it is 0 unless
     * restored.
     */
    private int selectedTab;
    private View dayBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> names = getApp().getSession().getMboTabs();
        if (names != null) {
            for (String name : names) {
                // Any other name is dropped.
                if (TAB_CLASSES.equals(name) || TAB_ENROLLMENTS.equals(name) || TAB_APPOINTMENTS.equals(name)) {
                    tabs.add(new MBOTab(name));
                }
            }
        }
        if (tabs.isEmpty()) {
            tabs.add(new MBOTab(TAB_CLASSES));
        }
        if (savedInstanceState != null) {
            // getInt gives 0 when the key is missing.
            selectedTab = savedInstanceState.getInt(SAVED_TAB);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule_host, container, false);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.schedule_tabs);
        for (MBOTab tab : tabs) {
            // Passing false adds the tab without selecting it, so only the saved index gets
            // selected below.
            tabLayout.addTab(tabLayout.newTab().setText(tab.getName()), false);
        }
        // With a single tab the tab strip is hidden.
        tabLayout.setVisibility(tabs.size() > 1 ? View.VISIBLE : View.GONE);
        // getTabAt returns null for an index outside the tabs, and then no tab is marked.
        TabLayout.Tab selected = tabLayout.getTabAt(selectedTab);
        if (selected != null) {
            selected.select();
        }
        // The listener is added after the selection above, so that selection does not build a
        // list; onViewCreated does that.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedTab = tab.getPosition();
                showTab();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        dayBar = view.findViewById(R.id.schedule_day_bar);
        // The buttons move the date by -1 and +1 days, for example from 31 March to 30 March or to
        // 1 April.
        view.findViewById(R.id.schedule_previous_day).setOnClickListener(v -> moveDay(-1));
        view.findViewById(R.id.schedule_next_day).setOnClickListener(v -> moveDay(1));
        view.findViewById(R.id.schedule_today).setOnClickListener(v -> showToday());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list shown before comes back with the view (after Back from a detail screen).
        if (getChildFragmentManager().findFragmentById(R.id.schedule_content) == null) {
            showTab();
        } else {
            // The kept list needs no new fragment, only the day bar for its type.
            updateDayBar();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVED_TAB, selectedTab);
    }

    private void showTab() {
        MBOTab tab = tabs.get(selectedTab);
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_TAB_DATA, tab);
        // The list fragment is made by class name with the tab as its argument, which is why it
        // needs a public no-argument constructor.
        Fragment list = Fragment.instantiate(getContext(), getListClass(tab).getName(), arguments);
        // commitNow runs the replace at once, so the getList call in updateDayBar already sees the
        // new list.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.schedule_content, list)
                .commitNow();
        updateDayBar();
    }

    private Class<? extends AbstractScheduleFragment<?>> getListClass(MBOTab tab) {
        if (TAB_ENROLLMENTS.equals(tab.getName())) {
            return MultidayEnrollmentFragment.class;
        }
        if (TAB_APPOINTMENTS.equals(tab.getName())) {
            return AppointmentSegmentsFragment.class;
        }
        // Without gym settings, the plain ClassItemsFragment is used.
        GymSettings settings = AppSession.getInstance(getContext()).getGymSettings();
        return settings != null && settings.getShowWorkshopsInClassesTab() ? ScheduleClassesFragment.class
                : ClassItemsFragment.class;
    }

    /**
     * The day bar is for the lists of one day (not the enrollments, which run from today).
     */
    private void updateDayBar() {
        // Appointments hide the bar too. When the content is not an AbstractScheduleFragment, or
        // there is none, the bar is shown.
        dayBar.setVisibility(getList() instanceof MultidayEnrollmentFragment || getList() instanceof AppointmentSegmentsFragment
                ? View.GONE : View.VISIBLE);
    }

    private AbstractScheduleFragment<?> getList() {
        Fragment list = getChildFragmentManager().findFragmentById(R.id.schedule_content);
        // Returns null when the content area is empty or holds another kind of fragment; the
        // callers check for that.
        return list instanceof AbstractScheduleFragment ? (AbstractScheduleFragment<?>) list : null;
    }

    /**
     * Shows the list's day the given number of days away.
     */
    private void moveDay(int days) {
        AbstractScheduleFragment<?> list = getList();
        if (list != null) {
            // The list's calendar is cloned, so the list only changes through setSelectedDate.
            Calendar day = (Calendar) list.getCalendar().clone();
            day.add(Calendar.DATE, days);
            list.setSelectedDate(day.getTime());
        }
    }

    private void showToday() {
        AbstractScheduleFragment<?> list = getList();
        if (list != null) {
            // Today is passed with the current time of day.
            list.setSelectedDate(Calendar.getInstance().getTime());
        }
    }
}
