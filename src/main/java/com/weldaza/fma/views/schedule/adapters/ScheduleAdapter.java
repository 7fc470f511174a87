package com.weldaza.fma.views.schedule.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galrelor.domain.ClassTypeObject;
import com.galrelor.domain.Staff;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.views.pos.adapters.SectionAdapter;
import com.weldaza.fma.views.schedule.viewholders.AppointmentDetailViewHolder;
import com.weldaza.hardcorepilates.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The classes of a schedule day under a header with the day's date, earliest first: time, name,
 * instructor, room and the client's status for each. An instructor filter keeps only the classes
 * of the chosen instructors; the full list is kept, so changing or clearing the filter needs no
 * new load.
 */
public class ScheduleAdapter extends SectionAdapter<ClassTypeObject> {

    private final GymSettings settings;
    private final List<ClassTypeObject> allItems = new ArrayList<>();
    private List<Staff> selectedStaff;

    public ScheduleAdapter(Context context, GymSettings settings) {
        super(context, R.layout.section_header_row, android.R.id.text1, null,
                item -> item.getStartDate() == null ? null
                        : new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault()).format(item.getStartDate()));
        this.settings = settings;
    }

    /**
     * Replaces the classes, keeping the instructor filter.
     */
    public void setClasses(List<? extends ClassTypeObject> classes) {
        allItems.clear();
        allItems.addAll(classes);
        applyFilter();
    }

    /**
     * Shows only the classes of these instructors; null or empty shows them all.
     */
    public void setSelectedStaff(List<Staff> staff) {
        selectedStaff = staff == null ? null : new ArrayList<>(staff);
        applyFilter();
    }

    public void clearStaffFilter() {
        setSelectedStaff(null);
    }

    private void applyFilter() {
        List<ClassTypeObject> shown = new ArrayList<>();
        for (ClassTypeObject item : allItems) {
            if (selectedStaff == null || selectedStaff.isEmpty() || selectedStaff.contains(item.getStaff())) {
                shown.add(item);
            }
        }
        setItems(shown);
    }

    /**
     * The position of the first class that has not ended yet (the header above it when it is the
     * first), so the list can open on it; 0 when every class has ended.
     */
    public int getInitialPosition() {
        Date now = new Date();
        for (int position = 0; position < getItemCount(); position++) {
            ClassTypeObject item = getItem(position);
            if (item != null && item.getEndDate() != null && item.getEndDate().after(now)) {
                return position > 0 && getItem(position - 1) == null ? position - 1 : position;
            }
        }
        return 0;
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(int viewType, View view) {
        return new ClassViewHolder(view);
    }

    @Override
    protected int getRowLayout(int viewType) {
        return R.layout.schedule_class_row;
    }

    @Override
    protected void bindViewHolder(int position, RecyclerView.ViewHolder holder, int viewType) {
        ((ClassViewHolder) holder).bind(getItem(position));
    }

    private class ClassViewHolder extends SectionViewHolder {

        private final TextView time;
        private final TextView name;
        private final TextView instructor;
        private final TextView room;
        private final TextView status;

        ClassViewHolder(View itemView) {
            super(itemView);
            time = (TextView) itemView.findViewById(R.id.class_time);
            name = (TextView) itemView.findViewById(R.id.class_name);
            instructor = (TextView) itemView.findViewById(R.id.class_instructor);
            room = (TextView) itemView.findViewById(R.id.class_room);
            status = (TextView) itemView.findViewById(R.id.class_status);
        }

        void bind(ClassTypeObject item) {
            Context context = getContext();
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            time.setText(item.getStartDate() == null ? context.getString(R.string.class_time_tbd)
                    : timeFormat.format(item.getStartDate()) + " - " + timeFormat.format(item.getEndDate()));
            name.setText(item.getName());
            boolean showInstructor = (settings == null || settings.isInstructorNameAvailable()) && item.getStaff() != null;
            instructor.setText(showInstructor ? item.getStaff().getName() : null);
            instructor.setVisibility(showInstructor ? View.VISIBLE : View.GONE);
            room.setText(item.getRoom() == null ? null : item.getRoom().getName());
            status.setText(AppointmentDetailViewHolder.getStatusText(context, item));
        }
    }
}
