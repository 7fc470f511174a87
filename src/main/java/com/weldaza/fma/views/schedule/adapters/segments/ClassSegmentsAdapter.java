/*
 * Loads one day's classes through a single GetClassesRequest, bounded by the start and end of the
 * selected day. It sorts the returned class data with the response's date comparator and converts
 * each entry with DomainConverter before filling a ClassItemsAdapter. The workshop flag is worked
 * out again on each load from the current gym settings. A failed request, a response marked
 * unsuccessful or a null class list all reach the view as errors. Only a complete response updates
 * the empty flag and the adapter.
 */
package com.weldaza.fma.views.schedule.adapters.segments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.galrelor.converters.DomainConverter;
import com.galrelor.domain.ClassTypeObject;
import com.weldaza.fma.data.api.request.GetClassesRequest;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.views.schedule.ScheduleClassDetailFragment;
import com.weldaza.fma.views.schedule.adapters.ClassItemsAdapter;
import com.weldaza.fma.views.schedule.adapters.presenters.SchedulePresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The classes of the selected day from the studio app service (GetClasses), without workshops
 * unless the gym lists them with its classes, converted to the app's class objects, earliest
 * first. A tapped class opens its details.
 */
public class ClassSegmentsAdapter extends SchedulePresenter<ClassItemsAdapter> {

    private GetClassesRequest classesRequest;
    /**
     * Starts true, so isEmpty reports no classes until a load succeeds; a failed load leaves the
     * previous value.
     */
    private boolean empty = true;

    public ClassSegmentsAdapter(Activity activity, AppSession session, MBOTab tab) {
        super(activity, session, tab);
    }

    @Override
    public void load() {
        unregister();
        GymSettings settings = session.getGymSettings();
        // Missing settings exclude workshops, just as for a gym that has the option off.
        boolean excludeWorkshops = settings == null || !settings.getShowWorkshopsInClassesTab();
        classesRequest = new GetClassesRequest(excludeWorkshops, false, getDayStart().getTime(), getDayEnd().getTime(), null,
                error -> {
                    classesRequest = null;
                    notifyError(error);
                }, this::onClassesLoaded);
        classesRequest.execute();
    }

    private void onClassesLoaded(GetClassesResponse response) {
        classesRequest = null;
        if (!response.isSuccess() || response.getClasses() == null) {
            notifyError(null);
            return;
        }
        List<ClassData> classData = new ArrayList<>(response.getClasses());
        // Sorting works on the raw class data before conversion, and the converted list keeps that
        // order.
        Collections.sort(classData, GetClassesResponse.getClassDataComparatorByDate());
        List<ClassTypeObject> classes = new ArrayList<>();
        for (ClassData data : classData) {
            classes.add(DomainConverter.convertClass(data));
        }
        empty = classes.isEmpty();
        // The adapter is made on the first successful load and keeps the settings read at that
        // time.
        getAdapter(() -> new ClassItemsAdapter(getContext(), session.getGymSettings())).setClasses(classes);
        notifyLoaded();
    }

    /**
     * True when the last load found no classes (whatever the instructor filter shows).
     */
    public boolean isEmpty() {
        return empty;
    }

    @Override
    public void unregister() {
        if (classesRequest != null) {
            classesRequest.cancel();
            classesRequest = null;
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
