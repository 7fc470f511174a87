/*
 * Loads the studio's appointment types through one SessionTypesRequest and shows them in a
 * sectioned adapter keyed by program name. load cancels any earlier request before starting a new
 * one. The error callback and the success handler both clear the request field, so unregister only
 * cancels a request that is still running. A response that reports failure or carries no list
 * reaches the view like a network error, with the general server message. Tapping a session type
 * builds the fragment that lists its bookable times, and the type is passed in the fragment's
 * arguments.
 */
package com.weldaza.fma.views.schedule.adapters.segments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.weldaza.fma.data.api.requests.SessionTypesRequest;
import com.weldaza.fma.model.GetSessionTypesResponse;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.views.pos.adapters.SectionAdapter;
import com.weldaza.fma.views.schedule.AppointmentItemsFragment;
import com.weldaza.fma.views.schedule.adapters.presenters.SchedulePresenter;
import com.weldaza.hardcorepilates.R;

import java.util.ArrayList;

/**
 * The appointment types of the studio (GetSessionTypes). A tapped type opens its bookable times.
 */
public class AppointmentSegmentsAdapter extends SchedulePresenter<AppointmentSegmentsAdapter.SessionTypeAdapter> {

    private SessionTypesRequest request;

    public AppointmentSegmentsAdapter(Activity activity, AppSession session, MBOTab tab) {
        super(activity, session, tab);
    }

    @Override
    public void load() {
        unregister();
        request = new SessionTypesRequest(error -> {
            request = null;
            notifyError(error);
        }, this::onSessionTypesLoaded);
        request.execute();
    }

    private void onSessionTypesLoaded(GetSessionTypesResponse response) {
        request = null;
        // A null list counts as a failure even when the response reports success.
        // notifyError(null) gives the view the general server error text.
        if (!response.isSuccess() || response.getSessionTypes() == null) {
            notifyError(null);
            return;
        }
        // The adapter is made on the first successful load and refilled on later ones, each time
        // with a fresh copy of the response's list.
        getAdapter(() -> new SessionTypeAdapter(getContext())).setItems(new ArrayList<>(response.getSessionTypes()));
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
        if (!(item instanceof SessionType)) {
            return null;
        }
        Bundle arguments = new Bundle();
        // The type is stored as a Serializable under this literal key.
        arguments.putSerializable("ScheduleAppointmentItemsFragment.ARGS_SESSION_TYPE", (SessionType) item);
        return Fragment.instantiate(getContext(), AppointmentItemsFragment.class.getName(), arguments);
    }

    /**
     * The rows of the appointment types; grouped (see groupSections), under their programs.
     */
    public static class SessionTypeAdapter extends SectionAdapter<SessionType> {

        SessionTypeAdapter(Context context) {
            // Headers use section_header_row with their text in android.R.id.text1, and each
            // type's program name is its section key.
            super(context, R.layout.section_header_row, android.R.id.text1, null, SessionType::getProgramName);
        }

        @Override
        protected CharSequence getEmptyText() {
            return getContext().getString(R.string.appointment_types_empty);
        }

        @Override
        protected int getRowLayout(int viewType) {
            return R.layout.item_appointment_row;
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(int viewType, View view) {
            // Every row uses one plain holder; bindViewHolder finds its text views by id on each
            // bind.
            return new SectionViewHolder(view);
        }

        @Override
        protected void bindViewHolder(int position, RecyclerView.ViewHolder holder, int viewType) {
            SessionType type = getItem(position);
            ((TextView) holder.itemView.findViewById(R.id.appointment_row_title)).setText(type.getName());
            // A missing length leaves the detail line empty. Otherwise the count both picks the
            // plural form and fills it, so 45 gives the matching form with 45 in it.
            Integer minutes = type.getDefaultTimeLength();
            ((TextView) holder.itemView.findViewById(R.id.appointment_row_detail)).setText(minutes == null ? null
                    : getContext().getResources().getQuantityString(R.plurals.appointment_minutes, minutes, minutes));
        }
    }
}
