/*
 * Builds device calendar entries from booked classes, enrollment schedules or loose CalendarEvent
 * values, and removes them again. Every add path funnels through insertEvent, which looks up a
 * target calendar with firstCalendarId and writes one event row per item. Each add path counts its
 * successes and each remove path catches failures. Either way the outcome ends in showResult,
 * which shows a single dialog whose OK button goes to the caller's listener. Removal finds events
 * by exact title plus start time in epoch milliseconds, so it only matches entries written with
 * the same title and start.
 */
package com.weldaza.fma.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.galrelor.domain.ClassTypeObject;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.hardcorepilates.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.logging.AppLog;

/**
 * Calendar arithmetic of the app's date pickers and schedules, and the device calendar entries of
 * booked classes and enrollments. Adding and removing need the calendar permissions; each ends in
 * a dialog that tells the outcome, whose button goes to the given listener.
 */
public final class CalendarHelper {

    private CalendarHelper() {
    }

    /**
     * Sets the time of day to midnight, keeping the date.
     */
    public static void clearTime(Calendar calendar) {
        // HOUR_OF_DAY is used rather than HOUR, so the AM/PM field does not matter; 14:35:10.250
        // becomes 00:00:00.000 on the same date.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Sets the time of day to the last millisecond of the day.
     */
    public static void setToEndOfDay(Calendar calendar) {
        // Paired with clearTime, this gives an inclusive whole-day range: 00:00:00.000 through
        // 23:59:59.999.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
    }

    /**
     * Adds an event for each class to the device's first calendar.
     */
    public static void addToCalendar(Activity activity, ArrayList<ClassTypeObject> classes,
                                     DialogInterface.OnClickListener listener) {
        // Success is all or nothing: if one of three inserts fails, the failed message shows, but
        // the other two events stay in the calendar. An empty list gives 0 == 0, so it reports
        // success.
        int added = 0;
        for (ClassTypeObject item : classes) {
            // A class without a location is stored with a null event location rather than being
            // skipped.
            String location = item.getLocation() == null ? null : item.getLocation().getName();
            if (insertEvent(activity, item.getName(), location, item.getStartDate(), item.getEndDate())) {
                added++;
            }
        }
        showResult(activity, added == classes.size() ? R.string.calendar_events_added : R.string.calendar_events_failed, listener);
    }

    /**
     * Removes the events addToCalendar made for the classes (same title and start).
     */
    public static void removeFromCalendar(Activity activity, ArrayList<ClassTypeObject> classes,
                                          DialogInterface.OnClickListener listener) {
        ContentResolver resolver = activity.getContentResolver();
        try {
            // Items without a start date are skipped, since insertEvent never wrote an event for
            // them. The delete has no calendar id condition, so a match in any calendar is
            // removed.
            for (ClassTypeObject item : classes) {
                if (item.getStartDate() != null) {
                    resolver.delete(CalendarContract.Events.CONTENT_URI,
                            CalendarContract.Events.TITLE + " = ? AND " + CalendarContract.Events.DTSTART + " = ?",
                            new String[]{item.getName(), String.valueOf(item.getStartDate().getTime())});
                }
            }
            // The number of deleted rows is not checked, so the removed message also shows when
            // nothing matched.
            showResult(activity, R.string.calendar_events_removed, listener);
        } catch (RuntimeException e) {
            // A runtime exception, such as a permission denial, ends the loop early; rows already
            // deleted stay deleted.
            AppLog.error(e, "Removing calendar events failed");
            showResult(activity, R.string.calendar_events_failed, listener);
        }
    }

    /**
     * Adds one event spanning the enrollment, from its first session's start to its last day.
     */
    public static void addEvent(Activity activity, ClassSchedule schedule, DialogInterface.OnClickListener listener) {
        String location = schedule.getLocation() == null ? null : schedule.getLocation().getName();
        // With no end date, the start is used, so the event has zero length.
        Date end = schedule.getEndDate() != null ? schedule.getEndDate() : schedule.getStartDate();
        boolean added = insertEvent(activity, schedule.getName(), location, schedule.getStartDate(), end);
        showResult(activity, added ? R.string.calendar_events_added : R.string.calendar_events_failed, listener);
    }

    /**
     * An event to put into (or take out of) the device's calendar.
     */
    public static class CalendarEvent {
        private String title;
        private String location;
        private Date startDate;
        private Date endDate;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }

        public void setEndDate(Date endDate) {
            this.endDate = endDate;
        }
    }

    /**
     * Adds the events to the device's first calendar; the listener hears the result dialog.
     */
    public static void addEvents(List<CalendarEvent> events, DialogInterface.OnClickListener listener, Activity activity) {
        int added = 0;
        for (CalendarEvent event : events) {
            // The nested class's private fields are read directly, which is allowed because it
            // lives in the same outer class.
            if (insertEvent(activity, event.title, event.location, event.startDate, event.endDate)) {
                added++;
            }
        }
        showResult(activity, added == events.size() ? R.string.calendar_events_added : R.string.calendar_events_failed, listener);
    }

    /**
     * Removes the events addEvents made (same title and start); the listener hears the result dialog.
     */
    public static void removeEvents(List<CalendarEvent> events, Activity activity, DialogInterface.OnClickListener listener) {
        try {
            for (CalendarEvent event : events) {
                if (event.startDate != null) {
                    // Uses the same title-and-start match as removeFromCalendar; the same early
                    // stop applies on an exception.
                    activity.getContentResolver().delete(CalendarContract.Events.CONTENT_URI,
                            CalendarContract.Events.TITLE + " = ? AND " + CalendarContract.Events.DTSTART + " = ?",
                            new String[]{event.title, String.valueOf(event.startDate.getTime())});
                }
            }
            showResult(activity, R.string.calendar_events_removed, listener);
        } catch (RuntimeException e) {
            AppLog.error(e, "Removing calendar events failed");
            showResult(activity, R.string.calendar_events_failed, listener);
        }
    }

    private static boolean insertEvent(Activity activity, String title, String location, Date start, Date end) {
        // A null start counts as a failed insert in the callers' success counts.
        if (start == null) {
            return false;
        }
        ContentResolver resolver = activity.getContentResolver();
        try {
            Long calendarId = firstCalendarId(resolver);
            if (calendarId == null) {
                return false;
            }
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            values.put(CalendarContract.Events.TITLE, title);
            values.put(CalendarContract.Events.EVENT_LOCATION, location);
            values.put(CalendarContract.Events.DTSTART, start.getTime());
            // A null end falls back to the start, the same rule addEvent applies.
            values.put(CalendarContract.Events.DTEND, (end != null ? end : start).getTime());
            // DTSTART and DTEND are epoch milliseconds; the device's default zone ID is recorded
            // as the event's time zone.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            // The provider returns null when no row was written; a thrown runtime exception, for
            // example a missing calendar permission, also yields false.
            Uri uri = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
            return uri != null;
        } catch (RuntimeException e) {
            AppLog.error(e, "Adding a calendar event failed");
            return false;
        }
    }

    private static Long firstCalendarId(ContentResolver resolver) {
        // No selection or sort order is given, so the first calendar is whichever row the provider
        // returns first.
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // With no calendars at all, moveToFirst is false and null is returned, so nothing is
            // inserted. The finally block closes the cursor on both paths.
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static void showResult(Activity activity, int message, DialogInterface.OnClickListener listener) {
        // When the activity is finishing, no dialog is shown, and the listener is then never
        // called.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }
}
