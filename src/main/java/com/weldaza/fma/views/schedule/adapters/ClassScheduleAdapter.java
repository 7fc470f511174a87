/*
 * Lists enrollments under one header per starting month and year. Each row shows the date range,
 * the name, the session count, the location name and whether the enrollment is open.
 * ScheduleViewHolder fills the shared schedule_class_row layout. Its instructor field carries the
 * session count, and its status field carries the open or closed text.
 */
package com.weldaza.fma.views.schedule.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.views.pos.adapters.SectionAdapter;
import com.weldaza.hardcorepilates.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Enrollments (workshops, multi-day courses) under a header per starting month: name, dates,
 * number of sessions, location, and whether the client can still sign up.
 */
public class ClassScheduleAdapter extends SectionAdapter<ClassSchedule> {

    public ClassScheduleAdapter(Context context, List<ClassSchedule> schedules) {
        // The header key is built with a new SimpleDateFormat in the default locale on each call.
        // An enrollment with no start date gets a null key.
        super(context, R.layout.section_header_row, android.R.id.text1, schedules,
                item -> item.getStartDate() == null ? null
                        : new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(item.getStartDate()));
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(int viewType, View view) {
        return new ScheduleViewHolder(view);
    }

    @Override
    protected int getRowLayout(int viewType) {
        return R.layout.schedule_class_row;
    }

    @Override
    protected void bindViewHolder(int position, RecyclerView.ViewHolder holder, int viewType) {
        ((ScheduleViewHolder) holder).bind(getItem(position));
    }

    private class ScheduleViewHolder extends SectionViewHolder {

        private final TextView time;
        private final TextView name;
        private final TextView instructor;
        private final TextView room;
        private final TextView status;

        ScheduleViewHolder(View itemView) {
            super(itemView);
            time = (TextView) itemView.findViewById(R.id.class_time);
            name = (TextView) itemView.findViewById(R.id.class_name);
            instructor = (TextView) itemView.findViewById(R.id.class_instructor);
            room = (TextView) itemView.findViewById(R.id.class_room);
            status = (TextView) itemView.findViewById(R.id.class_status);
        }

        void bind(ClassSchedule item) {
            Context context = getContext();
            // A missing start gives an empty start text. A missing end falls back to the start, so
            // the row shows a single date. Equal start and end texts also collapse to one date
            // instead of "start - end".
            DateFormat dates = DateFormat.getDateInstance(DateFormat.MEDIUM);
            String start = item.getStartDate() == null ? "" : dates.format(item.getStartDate());
            String end = item.getEndDate() == null ? start : dates.format(item.getEndDate());
            time.setText(start.equals(end) ? start : start + " - " + end);
            name.setText(item.getName());
            // A null class list counts as zero sessions. The count both picks the plural form and
            // fills it, and the result goes into the instructor field.
            int sessions = item.getClasses() == null ? 0 : item.getClasses().size();
            instructor.setText(context.getResources().getQuantityString(R.plurals.enrollment_sessions, sessions, sessions));
            room.setText(item.getLocation() == null ? null : item.getLocation().getName());
            // A null availability flag is treated as closed.
            boolean available = item.getIsAvailable() != null && item.getIsAvailable();
            status.setText(available ? R.string.enrollment_status_open : R.string.enrollment_status_closed);
        }
    }
}
