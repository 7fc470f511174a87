/*
 * Narrows the inherited upcoming-visit list to appointments. The fetched visits keep only entries
 * that pass the appointment check and fail both cancellation checks. The waitlist step is
 * replaced, so the list shows as soon as visits arrive. A tapped visit is copied into a schedule
 * item for the appointment details screen.
 */
package com.weldaza.fma.views.schedule;

import com.weldaza.fma.data.api.requests.filters.VisitFilter;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.hardcorepilates.R;

import java.util.Iterator;
import java.util.List;

/**
 * The fragment for the Appointment schedule screen
 */
public class AppointmentScheduleFragment extends VisitListFragment {

    @Override
    protected void filterVisits(List<Visit> visits) {
        Iterator<Visit> visitIt = visits.iterator();
        while (visitIt.hasNext()) {
            Visit visit = visitIt.next();
            // Keeps a visit only if isAppointment holds and neither cancellation check does.
            // Removing through the iterator lets the list shrink during the loop without a
            // concurrent modification error.
            if (!VisitFilter.isAppointment(visit) || VisitFilter.isCancelled(visit) || VisitFilter.isLateCancelled(visit)) {
                visitIt.remove();
            }
        }
    }

    @Override
    protected void refreshVisits() {
        // Calls requestVisits directly, so the base check that skips a refresh while a class
        // lookup is pending does not apply here.
        requestVisits();
    }

    @Override
    protected void loadWaitlist() {
        // This screen does not display waitlists, so skip that logic here
        showVisits(visits);
        // Ends the round as soon as visits load, doing what the base waitlist callbacks would:
        // show the list, then clear both indicators.
        setRefreshing(false);
        getDialogHelper().hideProgress();
    }

    @Override
    protected int getEmptyMessageResId() {
        return R.string.appointment_main_schedule_empty;
    }

    @Override
    public void onItemClick(Object item) {
        Visit visit = (Visit) item;
        // Only the visit's name, times, staff and location are copied into the schedule item. The
        // visit itself is also passed to the details screen.
        ScheduleItem scheduleItem = new ScheduleItem();
        SessionType sessionType = new SessionType();
        sessionType.setName(visit.getName());
        scheduleItem.setStartDateTime(visit.getStartDateTime());
        scheduleItem.setEndDateTime(visit.getEndDateTime());
        scheduleItem.setSessionType(sessionType);
        scheduleItem.setStaff(visit.getStaff());
        scheduleItem.setLocation(visit.getLocation());
        ((MainNavigationActivity) getActivity()).navigateTo(ActivityNavigator.createAppointmentDetails(scheduleItem, visit));
    }
}
