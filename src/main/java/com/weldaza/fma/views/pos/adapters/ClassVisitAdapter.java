/*
 * Shows visits in a RecyclerView through SectionAdapter. It is handed a header layout, the
 * header's text view and a function that gives each visit its header text, here its day. Two
 * flags, fixed at construction, decide whether bindViewHolder shows the instructor line and the
 * waitlist status. Each row binds from getItem into a ClassVisitViewHolder whose views are looked
 * up once.
 */
package com.weldaza.fma.views.pos.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.weldaza.fma.model.Visit;
import com.weldaza.hardcorepilates.R;

import java.util.List;

/**
 * The user's upcoming class visits, under one header per day. A row shows the time, the class,
 * optionally the instructor, and for a place taken from the waitlist whether it was confirmed.
 */
public class ClassVisitAdapter extends SectionAdapter<Visit> {

    private final boolean showInstructor;
    private final boolean showWaitlistConfirmationInfo;

    public ClassVisitAdapter(final Context context, List<Visit> visits, boolean showInstructor,
                             boolean showWaitlistConfirmationInfo) {
        super(context, R.layout.section_header_row, android.R.id.text1, visits,
                visit -> dayTitle(context, visit));
        this.showInstructor = showInstructor;
        this.showWaitlistConfirmationInfo = showWaitlistConfirmationInfo;
    }

    /**
     * A visit with no start time yields a null header text; otherwise the weekday and date are
     * formatted for the context and upper-cased.
     */
    private static String dayTitle(Context context, Visit visit) {
        if (visit.getStartDateTime() == null) {
            return null;
        }
        return DateUtils.formatDateTime(context, visit.getStartDateTime().getTime(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE).toUpperCase();
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(int viewType, View view) {
        // viewType is not used: every row gets the same holder and, from getRowLayout, the same
        // layout.
        return new ClassVisitViewHolder(view);
    }

    @Override
    protected int getRowLayout(int viewType) {
        return R.layout.class_visit_row;
    }

    @Override
    protected void bindViewHolder(int position, RecyclerView.ViewHolder holder, int viewType) {
        ClassVisitViewHolder visitHolder = (ClassVisitViewHolder) holder;
        Visit visit = getItem(position);

        // VisitText builds the time range from the start and end times.
        visitHolder.timeView.setText(VisitText.timeRange(getContext(), visit.getStartDateTime(), visit.getEndDateTime()));
        visitHolder.nameView.setText(visit.getName());

        // The line shows only when the flag is on and a staff name is present. Both branches set
        // the visibility, because a reused holder may keep an earlier row's state.
        if (showInstructor && visit.getStaff() != null && visit.getStaff().getName() != null) {
            visitHolder.instructorView.setText(getContext().getString(R.string.visit_with_staff, visit.getStaff().getName()));
            visitHolder.instructorView.setVisibility(View.VISIBLE);
        } else {
            visitHolder.instructorView.setVisibility(View.GONE);
        }

        // Only a visit that came from the waitlist carries a confirmed flag.
        if (showWaitlistConfirmationInfo && visit.getConfirmed() != null) {
            // getConfirmed is a Boolean, checked for null above before it is unboxed here; true
            // shows the confirmed text and false the unconfirmed one.
            visitHolder.waitlistStatusView.setText(visit.getConfirmed()
                    ? R.string.visit_waitlist_confirmed : R.string.visit_waitlist_unconfirmed);
            visitHolder.waitlistStatusView.setVisibility(View.VISIBLE);
        } else {
            visitHolder.waitlistStatusView.setVisibility(View.GONE);
        }
    }

    private class ClassVisitViewHolder extends SectionAdapter<Visit>.SectionViewHolder {
        private final TextView timeView;
        private final TextView nameView;
        private final TextView instructorView;
        private final TextView waitlistStatusView;

        ClassVisitViewHolder(View itemView) {
            super(itemView);
            timeView = (TextView) itemView.findViewById(R.id.visit_time);
            nameView = (TextView) itemView.findViewById(R.id.visit_name);
            instructorView = (TextView) itemView.findViewById(R.id.visit_instructor);
            waitlistStatusView = (TextView) itemView.findViewById(R.id.visit_waitlist_status);
        }
    }
}
