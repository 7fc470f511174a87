package com.weldaza.fma.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Checks for the visit check-in geofences.
 */
public final class GeofenceChecker {

    private GeofenceChecker() {
    }

    /**
     * The calendar permissions the geofence registration needs.
     */
    public static final class CalendarPermissions {

        private CalendarPermissions() {
        }

        /**
         * True when reading and writing the calendar are both granted.
         */
        public static boolean isGranted(Context context) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR)
                    == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * The permission the system asks about for the calendar (writing it).
         */
        public static String getCalendarPermission() {
            return Manifest.permission.WRITE_CALENDAR;
        }

        /**
         * The permissions isGranted checks.
         */
        public static String[] getCalendarPermissions() {
            return new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
        }

        /**
         * True when the device's fine location may be used (for the check-in geofence).
         */
        public static boolean hasLocationPermission(Context context) {
            return ContextCompat.checkSelfPermission(context, getLocationPermission())
                    == PackageManager.PERMISSION_GRANTED;
        }

        public static String getLocationPermission() {
            return Manifest.permission.ACCESS_FINE_LOCATION;
        }
    }
}
