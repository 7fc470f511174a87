/*
 * Draws one month as a grid and tracks two dates: the selected day and the month being shown,
 * which is always held at its first day. setDate moves both and redraws. The arrow buttons move
 * only the shown month, so the selection can lie outside it and is then left unmarked. render
 * refills the same 42 reused cells on every call, placing day 1 under its weekday according to the
 * locale's first day of the week.
 */
package com.weldaza.fma.views.widgets.calendarview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldaza.hardcorepilates.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A month calendar: the month's name between buttons for the previous and next month, the
 * weekday names, and a grid of six weeks whose day cells can be tapped to select that day. The
 * selected day is marked; days of the neighbouring months are left blank. Months are zero-based
 * as in Calendar.MONTH.
 */
public class CalendarView extends LinearLayout {

    /**
     * Only its year and month matter; setDate sets day 1, and adding months to day 1 never clips a
     * day.
     */
    private final Calendar shownMonth = new GregorianCalendar();
    private final Calendar selected = new GregorianCalendar();
    private final TextView monthTitle;
    /**
     * Six weeks cover every month: at most 6 leading blanks plus 31 days is 37 cells.
     */
    private final TextView[] dayCells = new TextView[42];

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button previous = new Button(context);
        previous.setId(R.id.calendar_previous_month);
        previous.setText("\u2039");
        previous.setOnClickListener(view -> showMonth(-1));
        Button next = new Button(context);
        next.setId(R.id.calendar_next_month);
        next.setText("\u203A");
        next.setOnClickListener(view -> showMonth(1));
        monthTitle = new TextView(context);
        monthTitle.setId(R.id.calendar_month_title);
        monthTitle.setGravity(Gravity.CENTER);
        monthTitle.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(previous, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        header.addView(monthTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(next, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(header);

        String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        // The first day of the week comes from the default locale, for example Sunday or Monday.
        int firstDay = shownMonth.getFirstDayOfWeek();
        LinearLayout names = new LinearLayout(context);
        for (int i = 0; i < 7; i++) {
            TextView name = cell(context);
            // getShortWeekdays is indexed 1 to 7 from Calendar.SUNDAY = 1, with slot 0 empty. With
            // a Monday start (2), i = 0 gives (1 + 0) % 7 + 1 = 2, Monday, and i = 6 gives 7 % 7 +
            // 1 = 1, Sunday.
            name.setText(weekdays[(firstDay - 1 + i) % 7 + 1]);
            names.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(names);

        for (int week = 0; week < 6; week++) {
            LinearLayout row = new LinearLayout(context);
            for (int day = 0; day < 7; day++) {
                TextView cell = cell(context);
                cell.setClickable(true);
                dayCells[week * 7 + day] = cell;
                row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(row);
        }
        // A new GregorianCalendar holds the current time, so the view opens on today, selected.
        setDate(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH));
    }

    private static TextView cell(Context context) {
        TextView cell = new TextView(context);
        cell.setGravity(Gravity.CENTER);
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        cell.setPadding(0, padding, 0, padding);
        return cell;
    }

    /**
     * Selects the day and shows its month.
     */
    public void setDate(int year, int month, int dayOfMonth) {
        // clear() drops the time of day and any earlier fields, so only the given date remains.
        selected.clear();
        selected.set(year, month, dayOfMonth);
        shownMonth.clear();
        shownMonth.set(year, month, 1);
        render();
    }

    public int getYear() {
        return selected.get(Calendar.YEAR);
    }

    public int getMonth() {
        return selected.get(Calendar.MONTH);
    }

    public int getDayOfMonth() {
        return selected.get(Calendar.DAY_OF_MONTH);
    }

    private void showMonth(int months) {
        // The year carries over, so December plus 1 is January of the next year.
        shownMonth.add(Calendar.MONTH, months);
        render();
    }

    private int firstCellOffset() {
        // Number of blank cells before day 1. With a Sunday start (1) and the 1st on a Wednesday
        // (4), this is (4 - 1 + 7) % 7 = 3. With a Monday start and the 1st on a Sunday, it is (1
        // - 2 + 7) % 7 = 6.
        return (shownMonth.get(Calendar.DAY_OF_WEEK) - shownMonth.getFirstDayOfWeek() + 7) % 7;
    }

    private void render() {
        monthTitle.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(shownMonth.getTime()));
        int offset = firstCellOffset();
        int days = shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        // These final copies let each cell's listener capture this render's month.
        final int year = shownMonth.get(Calendar.YEAR);
        final int month = shownMonth.get(Calendar.MONTH);
        // The mark is shown only while the selected day's month is the one on screen.
        boolean selectedMonth = selected.get(Calendar.YEAR) == year && selected.get(Calendar.MONTH) == month;
        for (int i = 0; i < dayCells.length; i++) {
            TextView cell = dayCells[i];
            // With an offset of 3, cells 0 to 2 give days below 1 and stay blank, and cell 3 is
            // day 1.
            final int day = i - offset + 1;
            if (day < 1 || day > days) {
                // Cells are reused across renders, so a blank cell must lose its text, its
                // listener and any mark left from the month shown before.
                cell.setText(null);
                cell.setOnClickListener(null);
                cell.setSelected(false);
                cell.setBackgroundColor(0);
                continue;
            }
            cell.setText(String.valueOf(day));
            boolean isSelected = selectedMonth && selected.get(Calendar.DAY_OF_MONTH) == day;
            cell.setSelected(isSelected);
            cell.setBackgroundColor(isSelected ? getResources().getColor(R.color.calendarSelectedDay) : 0);
            // A tap calls setDate, which selects the day and redraws the same month with the new
            // mark.
            cell.setOnClickListener(view -> setDate(year, month, day));
        }
    }
}
