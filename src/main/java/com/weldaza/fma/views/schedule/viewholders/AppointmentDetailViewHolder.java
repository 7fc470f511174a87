/*
 * Fills one shared header layout for three kinds of item. A ClassTypeObject is bound through
 * bindTitle and bindInfo, an enrollment (ClassSchedule) through one bind overload, and an
 * appointment (ScheduleItem) through the other. The constructor looks up the six text views once
 * and keeps the owning fragment, which supplies strings, the context and, for classes, navigation
 * to the instructor's profile. Each binder sets visibility for the rows it fills. The appointment
 * binder hides the spaces and status rows, while the enrollment binder only sets their text.
 * getStatusText is static and needs only a context and the class.
 */
package com.weldaza.fma.views.schedule.viewholders;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.galrelor.domain.ClassTypeObject;
import com.galrelor.domain.Staff;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.hardcorepilates.R;

import java.text.DateFormat;

/**
 * The header of the class and enrollment detail screens: name, date and time, instructor (a tap
 * opens their profile), room or location, free spaces and the client's status. Its views are in
 * view_class_detail_header, included by both screens.
 */
public class AppointmentDetailViewHolder {

    private final Fragment fragment;
    private final TextView title;
    private final TextView time;
    private final TextView instructor;
    private final TextView room;
    private final TextView spaces;
    private final TextView status;

    public AppointmentDetailViewHolder(Fragment fragment, View root) {
        this.fragment = fragment;
        title = (TextView) root.findViewById(R.id.detail_title);
        time = (TextView) root.findViewById(R.id.detail_time);
        instructor = (TextView) root.findViewById(R.id.detail_instructor);
        room = (TextView) root.findViewById(R.id.detail_room);
        spaces = (TextView) root.findViewById(R.id.detail_spaces);
        status = (TextView) root.findViewById(R.id.detail_status);
    }

    /**
     * The class's status as the client reads it, from its status id (see ScheduleClassDetailFragment
     * for the actions each id offers).
     */
    public static String getStatusText(Context context, ClassTypeObject item) {
        // A cancelled class reads as cancelled whatever its status id.
        if (item.isCancelled()) {
            return context.getString(R.string.class_status_cancelled);
        }
        // A missing status becomes id 0, which no case lists, so it reads as unavailable.
        int id = item.getStatus() == null ? 0 : item.getStatus().getId();
        switch (id) {
            case 1:
            case 15:
                return context.getString(R.string.class_status_bookable);
            case 2:
            case 12:
            case 14:
            case 16:
                return context.getString(R.string.class_status_booked);
            case 5:
            case 19:
                return context.getString(R.string.class_status_full);
            case 6:
                return context.getString(R.string.class_status_waitlist);
            case 13:
                // Only this text takes an argument: the item's waitlist position.
                return context.getString(R.string.class_status_on_waitlist, item.getWaitlistPosition());
            case 8:
            case 17:
                return context.getString(R.string.class_status_payment_required);
            default:
                return context.getString(R.string.class_status_unavailable);
        }
    }

    /**
     * The name, and the instructor (when the gym names them). The flag for substitutes in red is
     * taken for the day a class names its substitute; classes here name none.
     */
    public void bindTitle(ClassTypeObject item, GymSettings settings, boolean subsInRed) {
        title.setText(item.getName());
        final Staff staff = item.getStaff();
        // Null settings show the instructor. Settings that report the name as unavailable hide the
        // row even when the class has staff.
        boolean showInstructor = staff != null && (settings == null || settings.isInstructorNameAvailable());
        instructor.setVisibility(showInstructor ? View.VISIBLE : View.GONE);
        if (showInstructor) {
            instructor.setText(fragment.getString(R.string.class_detail_instructor, staff.getName()));
            instructor.setOnClickListener(view -> openStaff(staff));
        }
    }

    /**
     * When, where, the spaces left and the status.
     */
    public void bindInfo(ClassTypeObject item, GymSettings settings, boolean subsInRed) {
        Context context = fragment.getContext();
        // The full date follows the default locale, while the clock format follows the device's 12
        // or 24 hour setting.
        if (item.getStartDate() == null) {
            time.setText(R.string.class_time_tbd);
        } else {
            DateFormat day = DateFormat.getDateInstance(DateFormat.FULL);
            DateFormat clock = android.text.format.DateFormat.getTimeFormat(context);
            time.setText(context.getString(R.string.class_detail_time, day.format(item.getStartDate()),
                    clock.format(item.getStartDate()), clock.format(item.getEndDate())));
        }
        room.setText(item.getRoom() == null ? null : item.getRoom().getName());
        room.setVisibility(item.getRoom() == null ? View.GONE : View.VISIBLE);
        // Clamped at zero, so 12 registered for a capacity of 10 shows 0 of 10 rather than a
        // negative count.
        int left = Math.max(0, item.getCapacity() - item.getNumberRegistered());
        spaces.setText(context.getString(R.string.class_detail_spaces, left, item.getCapacity()));
        // A capacity of 0 or less hides the row.
        spaces.setVisibility(item.getCapacity() > 0 ? View.VISIBLE : View.GONE);
        status.setText(getStatusText(context, item));
    }

    /**
     * An enrollment: its name, its days and session time, its first session's instructor and
     * location, and whether the client can still enroll.
     */
    public void bind(ClassSchedule schedule, GymSettings settings) {
        Context context = fragment.getContext();
        title.setText(schedule.getName());
        DateFormat day = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // A missing start begins the text empty. An end that formats to the same text as the start
        // adds nothing, so a one-day enrollment shows a single date.
        String days = schedule.getStartDate() == null ? "" : day.format(schedule.getStartDate());
        if (schedule.getEndDate() != null && !day.format(schedule.getEndDate()).equals(days)) {
            days = days + " - " + day.format(schedule.getEndDate());
        }
        if (schedule.getStartTime() != null) {
            // The session start time follows after a comma, giving the date or range and then the
            // time of day.
            days = days + ", " + android.text.format.DateFormat.getTimeFormat(context).format(schedule.getStartTime());
        }
        time.setText(days);
        // Only the first session is used for the instructor; an empty or null class list shows
        // none.
        ClassData first = schedule.getClasses() == null || schedule.getClasses().isEmpty() ? null : schedule.getClasses().get(0);
        boolean showInstructor = first != null && first.getStaff() != null
                && (settings == null || settings.isInstructorNameAvailable());
        instructor.setVisibility(showInstructor ? View.VISIBLE : View.GONE);
        if (showInstructor) {
            instructor.setText(context.getString(R.string.class_detail_instructor, first.getStaff().getName()));
        }
        room.setText(schedule.getLocation() == null ? null : schedule.getLocation().getName());
        room.setVisibility(schedule.getLocation() == null ? View.GONE : View.VISIBLE);
        // Here the spaces row shows the number of sessions rather than free places, with the
        // plural form chosen by that count; a null list counts as 0.
        int sessions = schedule.getClasses() == null ? 0 : schedule.getClasses().size();
        spaces.setText(context.getResources().getQuantityString(R.plurals.enrollment_sessions, sessions, sessions));
        // A null availability flag reads as closed.
        boolean available = schedule.getIsAvailable() != null && schedule.getIsAvailable();
        status.setText(available ? R.string.enrollment_status_open : R.string.enrollment_status_closed);
    }

    /**
     * An appointment: its session type, the day and times from start to end, the instructor (when
     * the gym names them) and the location.
     */
    public void bind(com.weldaza.fma.model.ScheduleItem item, GymSettings settings, java.util.Date start, java.util.Date end) {
        Context context = fragment.getContext();
        title.setText(item.getSessionType() == null ? null : item.getSessionType().getName());
        DateFormat clock = android.text.format.DateFormat.getTimeFormat(context);
        time.setText(context.getString(R.string.class_detail_time, DateFormat.getDateInstance(DateFormat.FULL).format(start),
                clock.format(start), end == null ? "" : clock.format(end)));
        boolean showInstructor = item.getStaff() != null && (settings == null || settings.isInstructorNameAvailable());
        instructor.setVisibility(showInstructor ? View.VISIBLE : View.GONE);
        if (showInstructor) {
            instructor.setText(context.getString(R.string.class_detail_instructor, item.getStaff().getName()));
        }
        room.setText(item.getLocation() == null ? null : item.getLocation().getName());
        room.setVisibility(item.getLocation() == null ? View.GONE : View.VISIBLE);
        // Appointments show no capacity or status here, so both rows are hidden.
        spaces.setVisibility(View.GONE);
        status.setVisibility(View.GONE);
    }

    public void setEnabled(boolean enabled) {
        // The instructor row is not included, so it keeps its appearance and its click when the
        // other rows are disabled.
        title.setEnabled(enabled);
        time.setEnabled(enabled);
        room.setEnabled(enabled);
        spaces.setEnabled(enabled);
        status.setEnabled(enabled);
    }

    private void openStaff(Staff staff) {
        // Under any other host activity the tap does nothing.
        if (fragment.getActivity() instanceof MainNavigationActivity) {
            ((MainNavigationActivity) fragment.getActivity()).navigateTo(ActivityNavigator.createStaffInfo(staff));
        }
    }
}
