/* Stand-in for the device's calendar provider (test code): one calendar; events inserted, queried and deleted by title and start. */
package com.weldaza.stubdevice;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The calendar provider a phone has and Robolectric lacks, at CalendarContract's authority. It
 * holds one calendar (id 1) and the events put into it. A selection's two arguments are an
 * event's title and start (the form CalendarHelper deletes by); no arguments mean every event.
 */
public class DeviceCalendar extends ContentProvider {

    private final List<ContentValues> events = new ArrayList<>();
    private long nextId = 1;

    /** Registers a fresh calendar for the running app, as Robolectric registers a provider. */
    public static void install() {
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPath().startsWith("/calendars")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{CalendarContract.Calendars._ID});
            cursor.addRow(new Object[]{1L});
            return cursor;
        }
        String[] columns = projection != null ? projection : new String[]{CalendarContract.Events._ID,
                CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.EVENT_TIMEZONE};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues event : matching(selectionArgs)) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = event.get(columns[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues event = new ContentValues(values);
        event.put(CalendarContract.Events._ID, nextId);
        events.add(event);
        return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, nextId++);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> gone = matching(selectionArgs);
        events.removeAll(gone);
        return gone.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private List<ContentValues> matching(String[] titleAndStart) {
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues event : events) {
            if (titleAndStart == null || (titleAndStart[0].equals(event.getAsString(CalendarContract.Events.TITLE))
                    && titleAndStart[1].equals(event.getAsString(CalendarContract.Events.DTSTART)))) {
                found.add(event);
            }
        }
        return found;
    }
}
