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
    }
}
