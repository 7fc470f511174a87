package com.weldaza.fma.views.schedule.adapters;

import android.content.Context;

import com.weldaza.fma.model.GymSettings;

import java.util.Collections;

/**
 * The classes of a schedule day as the studio app service lists them; the rows, header and
 * instructor filter are those of ScheduleAdapter.
 */
public class ClassItemsAdapter extends ScheduleAdapter {

    public ClassItemsAdapter(Context context, GymSettings settings) {
        super(context, settings);
    }

    /**
     * Drops the classes, as when they belong to a location no longer selected.
     */
    public void clear() {
        setClasses(Collections.emptyList());
    }
}
