/*
 * Loads enrollments whose schedule falls between the start of the selected day and DAYS_AHEAD days
 * after its end, using GetClassScheduleRequest. It sorts them by start date and hands them to a
 * ClassScheduleAdapter obtained through getAdapter. The request field holds the single in-flight
 * call. load cancels any earlier call first, and both callbacks clear the field, so unregister
 * only cancels a call that is still pending. Tapping a ClassSchedule builds its detail fragment.
 */
package com.weldaza.fma.views.schedule.adapters.lists;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.weldaza.fma.data.api.request.GetClassScheduleRequest;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetClassScheduleResponse;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.views.schedule.ScheduleEnrollmentDetailFragment;
import com.weldaza.fma.views.schedule.adapters.ClassScheduleAdapter;
import com.weldaza.fma.views.schedule.adapters.presenters.SchedulePresenter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The enrollments (workshops, multi-day courses) with sessions from the selected day through the
 * next DAYS_AHEAD days, from the studio app service (GetClassSchedules), by first session. A
 * tapped enrollment opens its details.
 */
public class MultidayEnrollmentAdapter extends SchedulePresenter<ClassScheduleAdapter> {

    /**
     * Added to the end of the selected day, so the window runs from that day's start through this
     * many days after it.
     */
    static final int DAYS_AHEAD = 90;

    private GetClassScheduleRequest request;

    public MultidayEnrollmentAdapter(Activity activity, AppSession session, MBOTab tab) {
        super(activity, session, tab);
    }

    @Override
    public void load() {
        // Cancelling the pending call first keeps an older response from replacing the result of
        // this load.
        unregister();
        Calendar end = getDayEnd();
        end.add(Calendar.DATE, DAYS_AHEAD);
        request = new GetClassScheduleRequest(null, getDayStart().getTime(), end.getTime(), error -> {
            request = null;
            notifyError(error);
        }, this::onSchedulesLoaded);
        request.execute();
    }

    private void onSchedulesLoaded(GetClassScheduleResponse response) {
        request = null;
        // An unsuccessful response is reported as an error with no message.
        if (!response.isSuccess()) {
            notifyError(null);
            return;
        }
        // A null list becomes empty. A copy is sorted, so the response's own list is left as it
        // was.
        List<ClassSchedule> schedules = response.getClassSchedules() == null ? new ArrayList<>()
                : new ArrayList<>(response.getClassSchedules());
        Collections.sort(schedules, (first, second) -> first.getStartDate().compareTo(second.getStartDate()));
        getAdapter(() -> new ClassScheduleAdapter(getContext(), null)).setItems(schedules);
        notifyLoaded();
    }

    @Override
    public void unregister() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    @Override
    public Fragment getFragmentForItem(Object item) {
        // Rows that are not enrollments, such as section headers, open nothing.
        if (!(item instanceof ClassSchedule)) {
            return null;
        }
        Bundle arguments = new Bundle();
        arguments.putParcelable(ScheduleEnrollmentDetailFragment.ARG_ENROLLMENT, (ClassSchedule) item);
        return Fragment.instantiate(getContext(), ScheduleEnrollmentDetailFragment.class.getName(), arguments);
    }
}
