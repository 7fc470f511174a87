package com.weldaza.fma.views.widgets.calendarview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog that picks a day on a month calendar (CalendarView); OK reports the selected day to
 * the listener, Cancel reports nothing. Months are zero-based as in Calendar.MONTH.
 */
public class DatePickerDialog extends AlertDialog {

    /**
     * Hears the day picked.
     */
    public interface OnDateSetListener {
        void onDateSet(CalendarView view, int year, int monthOfYear, int dayOfMonth);
    }

    private final CalendarView calendarView;

    public DatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context);
        calendarView = new CalendarView(context);
        calendarView.setDate(year, monthOfYear, dayOfMonth);
        setView(calendarView);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> {
            if (listener != null) {
                listener.onDateSet(calendarView, calendarView.getYear(), calendarView.getMonth(), calendarView.getDayOfMonth());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    /**
     * Selects the day (and shows its month).
     */
    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
        calendarView.setDate(year, monthOfYear, dayOfMonth);
    }
}
