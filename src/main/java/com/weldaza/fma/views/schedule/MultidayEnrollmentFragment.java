/*
 * Shows the schedule list through a MultidayEnrollmentAdapter presenter, starting from the current
 * date with the calendar button hidden. Taps are handled by the base class first, then multiday
 * enrollments are reported to analytics.
 */
package com.weldaza.fma.views.schedule;

import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.views.schedule.adapters.lists.MultidayEnrollmentAdapter;

import java.util.Date;

public class MultidayEnrollmentFragment extends AbstractScheduleFragment<MultidayEnrollmentAdapter> {

    @Override
    protected void createPresenter() {
        // The calendar button is hidden and the calendar is set to now before the presenter is
        // created and set.
        setCalendarButtonVisible(false);
        getCalendar().setTime(new Date());
        setPresenter(new MultidayEnrollmentAdapter(getActivity(), getDataManager(), mboTab));
    }


    @Override
    public void onItemClick(Object segment) {
        super.onItemClick(segment);
        // Only ClassSchedule segments are tracked. A null class list is reported as a count of 0
        // rather than failing, so a segment with no classes still logs an event.
        if (segment != null && segment instanceof ClassSchedule) {
            ClassSchedule multidayEnrollment = (ClassSchedule) segment;
            //multiday classes
            AnalyticsTracker.getInstance().trackEvent(
                    "(Schedule) | Tapped Segment",
                    "Program type", "Multiday Enrollment",
                    "Multiday class count", multidayEnrollment.getClasses() != null ? multidayEnrollment.getClasses().size() : 0,
                    "Multiday enrollment ID", multidayEnrollment.getId());
        }
    }
}
