/*
 * Shows a name line and a time line for the item being bought, formatted differently for a class,
 * an appointment and an enrollment. Every init method goes through show, which inflates the rows
 * on first use, so callers need not call inflate first. The class line joins the class's date and
 * start-time strings. The appointment line formats its start with the device's medium date format
 * and its time format, and the enrollment line gives its date range.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrelor.domain.ClassTypeObject;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.hardcorepilates.R;

/**
 * The header above the pricing options offered for a booking: what is being booked (a class, an
 * appointment or an enrollment) and when. Its rows are made by inflate(), once.
 */
public class BookAndBuyHeader extends LinearLayout {

    private TextView nameView;
    private TextView timeView;

    public BookAndBuyHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Vertical orientation stacks the inflated name and time rows.
        setOrientation(VERTICAL);
    }

    /**
     * Makes the header's rows; later calls keep the rows made first.
     */
    public void inflate() {
        // nameView also serves as the inflated flag, so repeated calls do not add the layout
        // twice.
        if (nameView == null) {
            LayoutInflater.from(getContext()).inflate(R.layout.view_book_and_buy_header, this, true);
            nameView = (TextView) findViewById(R.id.book_and_buy_name);
            timeView = (TextView) findViewById(R.id.book_and_buy_time);
        }
    }

    public void initWithClass(ClassTypeObject classTypeObject) {
        // join drops whichever part is null, so a class with a date but no start time shows the
        // date alone.
        show(classTypeObject.getName(), join(classTypeObject.getDate(), classTypeObject.getStartTime()));
    }

    public void initWithAppointment(Appointment appointment) {
        String name = appointment.getSessionType() == null ? null : appointment.getSessionType().getName();
        String time = appointment.getStartDateTime() == null ? null
                : DateFormat.getMediumDateFormat(getContext()).format(appointment.getStartDateTime()) + " "
                + DateFormat.getTimeFormat(getContext()).format(appointment.getStartDateTime());
        show(name, time);
    }

    public void initWithEnrollment(ClassSchedule schedule) {
        java.text.DateFormat dates = DateFormat.getMediumDateFormat(getContext());
        // A missing start leaves the time line empty even when an end date exists; a missing end
        // shows only the start date.
        show(schedule.getName(), schedule.getStartDate() == null ? null : schedule.getEndDate() == null
                ? dates.format(schedule.getStartDate())
                : dates.format(schedule.getStartDate()) + " - " + dates.format(schedule.getEndDate()));
    }

    private void show(String name, String time) {
        inflate();
        nameView.setText(name);
        timeView.setText(time);
    }

    private static String join(String first, String second) {
        if (first == null) {
            return second;
        }
        // When both parts are null the result is null, which clears the time view.
        return second == null ? first : first + " " + second;
    }
}
