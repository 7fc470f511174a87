package com.weldaza.fma.views.schedule.adapters.contract;

import android.support.v7.widget.RecyclerView;

import com.weldaza.fma.views.schedule.adapters.presenters.SchedulePresenter;

/**
 * The screen a schedule presenter reports to: its adapter once the day is loaded, or an error.
 */
public interface ScheduleView {

    void onItemsLoaded(SchedulePresenter<?> presenter, RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter);

    void onLoadError(SchedulePresenter<?> presenter, String message);
}
