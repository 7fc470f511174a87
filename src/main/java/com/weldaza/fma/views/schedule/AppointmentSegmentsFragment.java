/*
 * Shows appointment segments through the shared schedule base, with an AppointmentSegmentsAdapter
 * as the presenter. When items load it groups sections by program if the gym setting asks for it,
 * and segment taps are reported to analytics.
 */
package com.weldaza.fma.views.schedule;

import android.support.v7.widget.RecyclerView;

import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.views.pos.adapters.SectionAdapter;
import com.weldaza.fma.views.schedule.adapters.segments.AppointmentSegmentsAdapter;
import com.weldaza.fma.views.schedule.adapters.presenters.SchedulePresenter;

import java.util.Date;

@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess", "unused", "Convert2Lambda", "Anonymous2MethodRef"})
public class AppointmentSegmentsFragment extends AbstractScheduleFragment<AppointmentSegmentsAdapter> {

    @Override
    public void onResume() {
        super.onResume();
        // Segments are not tied to a date, so the calendar button is hidden on each resume.
        setCalendarButtonVisible(false);
    }

    @Override
    public void onItemsLoaded(SchedulePresenter<?> presenter, RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        super.onItemsLoaded(presenter, adapter);
        GymSettings gymSettings = getDataManager() != null && getDataManager().getGym() != null ? getDataManager()
                .getGym().getSettings() : null;

        // Grouping happens only when the setting is present and true; missing settings or a null
        // value leave sections ungrouped.
        boolean shouldGroupSections = gymSettings != null &&
                gymSettings.getGroupAppointmentsPrograms() != null ?
                gymSettings.getGroupAppointmentsPrograms() : false;

        if (shouldGroupSections) {
            ((SectionAdapter) getAdapter()).groupSections();
        }
    }

    @Override
    protected void createPresenter() {
        // Resets the shared calendar to now before building the presenter.
        getCalendar().setTime(new Date());
        setPresenter(new AppointmentSegmentsAdapter(getActivity(), getDataManager(), mboTab));
    }

    @Override
    public void onItemClick(Object item) {
        super.onItemClick(item);
        // Only SessionType items are tracked, with their program and type ids.
        if (item != null && item instanceof SessionType) {
            SessionType sessionType = (SessionType) item;

            AnalyticsTracker.getInstance().trackEvent("(Schedule) | Tapped Segment",
                    "Program type", "Appointment",
                    "Service category ID", sessionType.getProgramID(),
                    "Appointment type ID", sessionType.getId()
            );
        }
    }

}
