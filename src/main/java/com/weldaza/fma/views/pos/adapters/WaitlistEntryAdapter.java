/*
 * Lists waitlist entries through SectionAdapter, keyed by dayTitle so consecutive entries on the
 * same day share a header. bindViewHolder fills each row with the shared VisitText time range, the
 * class name and the waitlist place. When showDuration is set, it also adds the class length in
 * minutes.
 */
package com.weldaza.fma.views.pos.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.weldaza.fma.model.WaitlistEntry;
import com.weldaza.hardcorepilates.R;

import java.util.List;

/**
 * The user's waitlist entries, under one header per day. A row shows the class, its time,
 * optionally its length, and the user's place on the waitlist.
 */
public class WaitlistEntryAdapter extends SectionAdapter<WaitlistEntry> {

    private final boolean showDuration;

    public WaitlistEntryAdapter(final Context context, List<WaitlistEntry> entries, boolean showDuration) {
        super(context, R.layout.section_header_row, android.R.id.text1, entries,
                entry -> dayTitle(context, entry));
        this.showDuration = showDuration;
    }

    private static String dayTitle(Context context, WaitlistEntry entry) {
        // An entry without a start adds no header and joins the day of the entry before it.
        if (entry.getStartDateTime() == null) {
            return null;
        }
        // Gives the weekday and date, upper-cased; a day that returns after a different day gets a
        // new header, since only neighbouring titles are compared.
        return DateUtils.formatDateTime(context, entry.getStartDateTime().getTime(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE).toUpperCase();
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(int viewType, View view) {
        return new WaitlistEntryViewHolder(view);
    }

    @Override
    protected int getRowLayout(int viewType) {
        return R.layout.waitlist_entry_row;
    }

    @Override
    protected void bindViewHolder(int position, RecyclerView.ViewHolder holder, int viewType) {
        WaitlistEntryViewHolder entryHolder = (WaitlistEntryViewHolder) holder;
        WaitlistEntry entry = getItem(position);

        entryHolder.timeView.setText(VisitText.timeRange(getContext(), entry.getStartDateTime(), entry.getEndDateTime()));
        entryHolder.nameView.setText(entry.getClassName());
        entryHolder.positionView.setText(getContext().getString(R.string.waitlist_position, entry.getPosition()));

        if (showDuration && entry.getStartDateTime() != null && entry.getEndDateTime() != null) {
            // Length is in whole minutes, truncated by integer division: a start and end 45
            // minutes apart give 2,700,000 ms / 60,000 = 45, and 90 seconds gives 1.
            int minutes = (int) ((entry.getEndDateTime().getTime() - entry.getStartDateTime().getTime()) / DateUtils.MINUTE_IN_MILLIS);
            // The minute count is both the plural quantity and the format argument, so 1 picks the
            // singular form in English.
            entryHolder.durationView.setText(getContext().getResources().getQuantityString(R.plurals.waitlist_duration_minutes, minutes, minutes));
            entryHolder.durationView.setVisibility(View.VISIBLE);
        } else {
            // Hidden when the flag is off or either time is missing; the other branch has to set
            // VISIBLE again for recycled holders.
            entryHolder.durationView.setVisibility(View.GONE);
        }
    }

    /**
     * Views are looked up once per holder; taps report the entry through SectionViewHolder.
     */
    private class WaitlistEntryViewHolder extends SectionAdapter<WaitlistEntry>.SectionViewHolder {
        private final TextView timeView;
        private final TextView nameView;
        private final TextView durationView;
        private final TextView positionView;

        WaitlistEntryViewHolder(View itemView) {
            super(itemView);
            timeView = (TextView) itemView.findViewById(R.id.waitlist_time);
            nameView = (TextView) itemView.findViewById(R.id.waitlist_name);
            durationView = (TextView) itemView.findViewById(R.id.waitlist_duration);
            positionView = (TextView) itemView.findViewById(R.id.waitlist_position);
        }
    }
}
