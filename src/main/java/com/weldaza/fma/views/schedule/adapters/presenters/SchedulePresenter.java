package com.weldaza.fma.views.schedule.adapters.presenters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.views.schedule.adapters.contract.ScheduleView;
import com.weldaza.hardcorepilates.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Loads what one schedule tab lists for the selected day into its adapter A, and tells the view
 * (while one is set) when the adapter is ready or the load failed. It also says which screen a
 * tapped item opens. The view, context and tab may change between loads.
 *
 * @param <A> the adapter the presenter fills
 */
public abstract class SchedulePresenter<A extends RecyclerView.Adapter<? extends RecyclerView.ViewHolder>> {

    protected final AppSession session;
    private ScheduleView view;
    private Context context;
    private MBOTab tab;
    private Date date = new Date();
    private A adapter;

    protected SchedulePresenter(Activity activity, AppSession session, MBOTab tab) {
        this.context = activity;
        this.session = session;
        this.tab = tab;
    }

    public void setView(ScheduleView view) {
        this.view = view;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    public void setTab(MBOTab tab) {
        this.tab = tab;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Starts loading the selected day; the view hears the result.
     */
    public abstract void load();

    /**
     * Stops the loads in flight, as the view goes away.
     */
    public abstract void unregister();

    /**
     * The screen a tapped item opens, or null for none.
     */
    public abstract Fragment getFragmentForItem(Object item);

    /**
     * Takes the adapter the view already shows, so the next load fills it instead of a new one.
     */
    @SuppressWarnings("unchecked")
    public void attachAdapter(RecyclerView.Adapter adapter) {
        this.adapter = (A) adapter;
    }

    protected A getAdapter() {
        return adapter;
    }

    /**
     * The adapter, made by create the first time.
     */
    protected A getAdapter(AdapterFactory<A> create) {
        if (adapter == null) {
            adapter = create.create();
        }
        return adapter;
    }

    /**
     * Makes the adapter of a presenter.
     */
    protected interface AdapterFactory<A> {
        A create();
    }

    /**
     * Midnight at the start of the selected day.
     */
    protected Calendar getDayStart() {
        Calendar start = Calendar.getInstance();
        start.setTime(date);
        CalendarHelper.clearTime(start);
        return start;
    }

    /**
     * The last moment of the selected day.
     */
    protected Calendar getDayEnd() {
        Calendar end = Calendar.getInstance();
        end.setTime(date);
        CalendarHelper.setToEndOfDay(end);
        return end;
    }

    protected void notifyLoaded() {
        if (view != null) {
            view.onItemsLoaded(this, adapter);
        }
    }

    /**
     * Tells the view the load failed, with the error's text (or a general one).
     */
    protected void notifyError(Exception error) {
        if (view != null) {
            String message = error == null || error instanceof VolleyError || error.getMessage() == null || context == null
                    ? (context == null ? null : context.getString(R.string.server_data_error)) : error.getMessage();
            view.onLoadError(this, message);
        }
    }
}
