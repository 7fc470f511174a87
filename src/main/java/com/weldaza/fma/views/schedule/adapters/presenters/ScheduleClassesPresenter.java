/*
 * Loads a day's schedule from two requests that run side by side: classes always, and enrollments
 * only when the gym settings list workshops with classes. Each response stores its array and calls
 * onPartLoaded, which waits until both arrays are non-null and then merges them into one list
 * sorted by start time. When enrollments are not wanted, that array is set empty at once, so the
 * classes response alone completes the load. A failure in either request cancels whatever is still
 * pending and reports the error. The merged list fills a ScheduleAdapter made on the first
 * completed load and refilled after that.
 */
package com.weldaza.fma.views.schedule.adapters.presenters;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.android.volley.VolleyError;
import com.galrelor.android.util.api.request.ApiRequest;
import com.galrelor.data.api.request.ApiRequestManager;
import com.galrelor.domain.ClassTypeObject;
import com.galrelor.domain.Enrollment;
import com.galrelor.domain.FavoriteClass;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.views.schedule.ScheduleClassDetailFragment;
import com.weldaza.fma.views.schedule.adapters.ScheduleAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The classes of the selected day from the site's classes service and, when the gym lists
 * workshops with its classes, the single-day enrollments of the day too, earliest first. A tapped
 * class or enrollment opens its details.
 */
public class ScheduleClassesPresenter extends SchedulePresenter<ScheduleAdapter> {

    private ApiRequest<FavoriteClass[]> classesRequest;
    private ApiRequest<Enrollment[]> enrollmentsRequest;
    private FavoriteClass[] classes;
    private Enrollment[] enrollments;
    private boolean hasData;

    public ScheduleClassesPresenter(Activity activity, AppSession session, MBOTab tab) {
        super(activity, session, tab);
    }

    @Override
    public void load() {
        // Cancelling the earlier requests and then clearing both arrays makes onPartLoaded wait
        // for this load's own responses.
        unregister();
        classes = null;
        enrollments = null;
        String siteId = session.getGym().getSiteid();
        classesRequest = ApiRequestManager.getInstance().getClassRequests().getClasses(siteId, null, getDayStart(), getDayEnd(),
                null, null, null, response -> {
                    // Clearing the field marks the request as done, so a later unregister does not
                    // cancel it.
                    classesRequest = null;
                    classes = response;
                    onPartLoaded();
                }, this::onError);
        GymSettings settings = session.getGymSettings();
        if (settings != null && settings.getShowWorkshopsInClassesTab()) {
            enrollmentsRequest = ApiRequestManager.getInstance().getEnrollmentRequests().getEnrollments(siteId, null, getDayStart(),
                    getDayEnd(), null, null, null, null, response -> {
                        enrollmentsRequest = null;
                        enrollments = response;
                        onPartLoaded();
                    }, this::onError);
        } else {
            // An empty array counts as loaded, so onPartLoaded goes ahead as soon as the classes
            // arrive.
            enrollments = new Enrollment[0];
        }
    }

    private void onPartLoaded() {
        // When enrollments are requested this runs twice per load, and only the second call, with
        // both arrays set, builds the list.
        if (classes == null || enrollments == null) {
            return;
        }
        List<ClassTypeObject> items = new ArrayList<>(Arrays.asList(classes));
        items.addAll(Arrays.asList(enrollments));
        // Items without a start date sort after every dated one. Collections.sort is stable, so
        // classes stay ahead of enrollments that start at the same time.
        Collections.sort(items, Comparator.comparing(ClassTypeObject::getStartDate, Comparator.nullsLast(Comparator.naturalOrder())));
        hasData = !items.isEmpty();
        // The factory runs only while no adapter exists, so the gym settings are read once, when
        // the adapter is first made.
        getAdapter(() -> new ScheduleAdapter(getContext(), session.getGymSettings())).setClasses(items);
        notifyLoaded();
    }

    private void onError(VolleyError error) {
        // Cancels whichever request is still pending, so a failed load leaves nothing in flight.
        unregister();
        notifyError(error);
    }

    /**
     * True when the last load found classes (whatever the instructor filter shows).
     */
    public boolean hasData() {
        return hasData;
    }

    @Override
    public void unregister() {
        if (classesRequest != null) {
            classesRequest.cancel();
            classesRequest = null;
        }
        if (enrollmentsRequest != null) {
            enrollmentsRequest.cancel();
            enrollmentsRequest = null;
        }
    }

    @Override
    public Fragment getFragmentForItem(Object item) {
        if (!(item instanceof ClassTypeObject)) {
            return null;
        }
        Bundle arguments = new Bundle();
        arguments.putParcelable(ScheduleClassDetailFragment.ARGS_CLASS, (ClassTypeObject) item);
        return Fragment.instantiate(getContext(), ScheduleClassDetailFragment.class.getName(), arguments);
    }
}
