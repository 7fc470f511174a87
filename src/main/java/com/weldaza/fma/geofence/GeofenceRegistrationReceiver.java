package com.weldaza.fma.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.logging.AppLog;

/**
 * Receives the request to register the visit check-in geofences, which the start-up screen sends
 * once the calendar permissions are granted. This build links no geofencing service, so the
 * request is only logged.
 */
public class GeofenceRegistrationReceiver extends BroadcastReceiver {

    public static final String ACTION_REGISTER = "com.weldaza.fma.geofence.ACTION_REGISTER";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REGISTER.equals(intent.getAction())) {
            AppLog.debug("Geofence registration requested; no geofencing service is available");
        }
    }
}
