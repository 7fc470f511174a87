/*
 * Shows bookable appointment slots grouped under one header per day, as formatted by DAY_FORMAT.
 * The constructor seeds the rows, and each setItems call adds the newly loaded slots to everything
 * already held. It then re-sorts the whole set so days follow the order given to setSectionTitles,
 * and passes the result to SectionAdapter. reset empties the slots, the day titles and the shown
 * rows together, so the next load starts from nothing.
 */
package com.weldaza.fma.views.schedule.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.views.pos.adapters.SectionAdapter;
import com.weldaza.hardcorepilates.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The bookable appointment slots, under a header per day ("EEEE / MMMM dd"). Loads of further days
 * add to the slots shown until reset.
 */
public class AppointmentItemsAdapter extends SectionAdapter<ScheduleItem> {

    /**
     * Used both as the section key and by dayIndex, so a slot only finds its day when this format
     * yields exactly a string passed to setSectionTitles.
     */
    private static final DateFormat DAY_FORMAT = new SimpleDateFormat("EEEE / MMMM dd");

    private final GymSettings settings;
    private final List<ScheduleItem> slots = new ArrayList<>();
    private final List<String> sectionTitles = new ArrayList<>();

    public AppointmentItemsAdapter(Context context, List<ScheduleItem> items, GymSettings settings) {
        // The initial items become the first rows, and they are also copied into slots so later
        // setItems calls add to them instead of replacing them.
        super(context, R.layout.section_header_row, android.R.id.text1, items, item -> DAY_FORMAT.format(item.getStartDateTime()));
        this.settings = settings;
        slots.addAll(items);
    }

    /**
     * The titles of the days loaded, in order; the slots are shown in this order of days.
     */
    public void setSectionTitles(String[] titles) {
        // Titles already present are skipped, so a day keeps the position it had when first
        // loaded.
        for (String title : titles) {
            if (!sectionTitles.contains(title)) {
                sectionTitles.add(title);
            }
        }
    }

    /**
     * Adds the slots of the days loaded, keeping their order within each day.
     */
    @Override
    public void setItems(List<ScheduleItem> items) {
        slots.addAll(items);
        List<ScheduleItem> sorted = new ArrayList<>(slots);
        // Collections.sort is stable, so slots keep their order within a day. For titles [Mon,
        // Tue], slots on Tue, Mon, Tue get indices 1, 0, 1 and end up as Mon, Tue, Tue.
        Collections.sort(sorted, (a, b) -> Integer.compare(dayIndex(a), dayIndex(b)));
        super.setItems(sorted);
    }

    /**
     * Drops the slots and days shown.
     */
    public void reset() {
        slots.clear();
        sectionTitles.clear();
        clearItems();
    }

    private int dayIndex(ScheduleItem item) {
        int index = sectionTitles.indexOf(DAY_FORMAT.format(item.getStartDateTime()));
        // A day missing from sectionTitles gets size(), which places its slots after every known
        // day.
        return index < 0 ? sectionTitles.size() : index;
    }

    @Override
    protected CharSequence getEmptyText() {
        return getContext().getString(R.string.appointment_days_empty);
    }

    @Override
    protected int getRowLayout(int viewType) {
        return R.layout.item_appointment_row;
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(int viewType, View view) {
        return new SectionViewHolder(view);
    }

    @Override
    protected void bindViewHolder(int position, RecyclerView.ViewHolder holder, int viewType) {
        ScheduleItem item = getItem(position);
        DateFormat clock = android.text.format.DateFormat.getTimeFormat(getContext());
        // Staff is shown only when the slot has staff and either no settings exist or the settings
        // allow instructor names; otherwise an empty string fills that slot of the detail text.
        boolean showStaff = item.getStaff() != null && (settings == null || settings.isInstructorNameAvailable());
        ((TextView) holder.itemView.findViewById(R.id.appointment_row_title)).setText(item.getSessionType().getName());
        ((TextView) holder.itemView.findViewById(R.id.appointment_row_detail)).setText(getContext().getString(
                R.string.appointment_slot_detail, clock.format(item.getStartDateTime()), clock.format(item.getEndDateTime()),
                showStaff ? item.getStaff().getName() : ""));
    }
}
