/*
 * Shows a user's visits through SectionAdapter, with monthTitle from each visit's start as the
 * section key, and binds each row in bindViewHolder. A row's rating area depends on three things
 * read at bind time: the isGuest flag, whether VisitFilter counts the visit as cancelled, and the
 * rating ClientDataService holds for the visit's id. The rate button and the star text both open
 * RateReviewDialog, whose result callback rebinds every row.
 */
package com.weldaza.fma.views.pos.adapters;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galrelor.data.api.request.ClientDataService;
import com.galrelor.domain.Rating;
import com.weldaza.fma.data.api.requests.filters.VisitFilter;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.views.dialogs.RateReviewDialog;
import com.weldaza.hardcorepilates.R;

import java.util.List;

/**
 * The user's attended visits, under one header per month. A row shows the date and time, the
 * class or appointment, optionally the instructor, and whether it was cancelled. A signed-in user
 * can rate a finished visit from its row; a rated visit shows its stars, and a tap on them its
 * review.
 */
public class VisitAdapter extends SectionAdapter<Visit> {

    /**
     * Kept for formatting dates, reading plural resources and reaching the fragment manager that
     * shows the dialog.
     */
    private final FragmentActivity activity;
    private final boolean showInstructor;
    private final boolean isGuest;

    public VisitAdapter(final FragmentActivity activity, List<Visit> visits, boolean showInstructor, boolean isGuest) {
        // The title lambda runs during the super constructor, so it uses the static helper and the
        // captured activity, not the field.
        super(activity, R.layout.section_header_row, android.R.id.text1, visits,
                visit -> monthTitle(activity, visit));
        this.activity = activity;
        this.showInstructor = showInstructor;
        this.isGuest = isGuest;
    }

    private static String monthTitle(FragmentActivity activity, Visit visit) {
        // A visit without a start adds no header and sits under the header of the visit before it.
        if (visit.getStartDateTime() == null) {
            return null;
        }
        return DateUtils.formatDateTime(activity, visit.getStartDateTime().getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR).toUpperCase();
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(int viewType, View view) {
        return new VisitViewHolder(view);
    }

    @Override
    protected int getRowLayout(int viewType) {
        return R.layout.visit_row;
    }

    @Override
    protected void bindViewHolder(int position, RecyclerView.ViewHolder holder, int viewType) {
        VisitViewHolder visitHolder = (VisitViewHolder) holder;
        final Visit visit = getItem(position);

        // The date text is cleared when the start is missing because holders are recycled between
        // visits.
        if (visit.getStartDateTime() != null) {
            visitHolder.dateView.setText(DateUtils.formatDateTime(activity, visit.getStartDateTime().getTime(),
                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
        } else {
            visitHolder.dateView.setText("");
        }
        visitHolder.timeView.setText(VisitText.timeRange(activity, visit.getStartDateTime(), visit.getEndDateTime()));
        visitHolder.nameView.setText(visit.getName());

        // The instructor line needs the flag, a staff object and its name; otherwise it is hidden,
        // which also clears a line left from an earlier bind.
        if (showInstructor && visit.getStaff() != null && visit.getStaff().getName() != null) {
            visitHolder.instructorView.setText(activity.getString(R.string.visit_with_staff, visit.getStaff().getName()));
            visitHolder.instructorView.setVisibility(View.VISIBLE);
        } else {
            visitHolder.instructorView.setVisibility(View.GONE);
        }

        boolean cancelled = VisitFilter.isCancelled(visit);
        visitHolder.cancelledView.setVisibility(cancelled ? View.VISIBLE : View.GONE);

        // Guests have no ratings; cancelled and unfinished visits cannot be rated.
        boolean finished = visit.getEndDateTime() != null && visit.getEndDateTime().getTime() < System.currentTimeMillis();
        Rating rating = ClientDataService.getInstance().getRating(visit.getId());
        // A visit counts as finished only when it has an end time earlier than the clock at bind
        // time. A null end means unfinished, and a visit that ends while on screen only changes
        // once it is rebound.
        if (isGuest || cancelled || !finished) {
            visitHolder.reviewedView.setVisibility(View.GONE);
            visitHolder.rateButton.setVisibility(View.GONE);
        } else if (rating != null) {
            // A rated visit shows its stars; a tap shows the review.
            visitHolder.reviewedView.setText(activity.getResources().getQuantityString(R.plurals.visit_rated,
                    rating.getRating(), rating.getRating()));
            // The star text uses the rating as both plural quantity and argument, so a rating of 1
            // picks the singular form in English. The listener is set on each bind so a recycled
            // row opens the dialog for the visit it now shows.
            visitHolder.reviewedView.setOnClickListener(view -> showRateReviewDialog(visit));
            visitHolder.reviewedView.setVisibility(View.VISIBLE);
            visitHolder.rateButton.setVisibility(View.GONE);
        } else {
            visitHolder.reviewedView.setVisibility(View.GONE);
            visitHolder.rateButton.setVisibility(View.VISIBLE);
            // The listener is replaced on each bind, for the same recycling reason, so the button
            // rates the visit now bound.
            visitHolder.rateButton.setOnClickListener(view -> showRateReviewDialog(visit));
        }
    }

    private void showRateReviewDialog(Visit visit) {
        // The rating is read again when the dialog opens, so it gets the value current at the tap
        // rather than at bind time. On a result, notifyDataSetChanged makes every row look up its
        // rating again.
        RateReviewDialog.newInstance(
                visit,
                ClientDataService.getInstance().getRating(visit.getId()),
                result -> notifyDataSetChanged(),
                null,
                false)
                .show(activity.getSupportFragmentManager(), "RateReviewDialog");
    }

    /**
     * Looks up the row's views once per holder; the base class makes a tap on the row report the
     * visit.
     */
    private class VisitViewHolder extends SectionAdapter<Visit>.SectionViewHolder {
        private final TextView dateView;
        private final TextView timeView;
        private final TextView nameView;
        private final TextView instructorView;
        private final TextView cancelledView;
        private final TextView reviewedView;
        private final Button rateButton;

        VisitViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.visit_date);
            timeView = (TextView) itemView.findViewById(R.id.visit_time);
            nameView = (TextView) itemView.findViewById(R.id.visit_name);
            instructorView = (TextView) itemView.findViewById(R.id.visit_instructor);
            cancelledView = (TextView) itemView.findViewById(R.id.visit_cancelled);
            reviewedView = (TextView) itemView.findViewById(R.id.visit_reviewed);
            rateButton = (Button) itemView.findViewById(R.id.visit_rate);
        }
    }
}
