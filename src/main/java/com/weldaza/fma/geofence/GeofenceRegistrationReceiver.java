package com.weldaza.fma.geofence;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.galrelor.android.util.AuthUtils;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.api.requests.GetVisitsRequest;
import com.weldaza.fma.data.api.requests.filters.VisitFilter;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.GeofenceChecker.CalendarPermissions;
import com.weldaza.fma.views.SplashActivity;

import java.util.Calendar;
import java.util.Date;

import app.logging.AppLog;

/**
 * Registers the visit check-in geofences, on the request the start-up screen sends once the
 * calendar permissions are granted (and the class details once the location is): one around the
 * location of each of the signed-in client's upcoming booked classes, until the class ends.
 * Entering one opens the app's check-in route with the visit.
 */
public class GeofenceRegistrationReceiver extends BroadcastReceiver {

    public static final String ACTION_REGISTER = "com.weldaza.fma.geofence.ACTION_REGISTER";
    private static final String ACTION_TRANSITION = "com.weldaza.fma.geofence.ACTION_TRANSITION";
    private static final String EXTRA_VISIT = "GeofenceRegistrationReceiver.EXTRA_VISIT";
    private static final float RADIUS_METERS = 150;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REGISTER.equals(intent.getAction())) {
            if (Application.getInstance().getSession().isLoggedIn() && CalendarPermissions.hasLocationPermission(context)) {
                // The upcoming visits of the visit list's window: from now to three months ahead.
                Calendar end = Calendar.getInstance();
                end.add(Calendar.MONTH, 3);
                new GetVisitsRequest(new Date(), end.getTime(),
                        error -> AppLog.error(error, "Loading the visits to geofence failed"),
                        response -> register(context.getApplicationContext(), response)).execute();
            }
        } else if (ACTION_TRANSITION.equals(intent.getAction())) {
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            if (!event.hasError() && event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
                Intent checkIn = new Intent(context, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("AlarmReceiver.EXTRA_VISIT_CHECK_IN", (Parcelable) AuthUtils.fromJson(intent.getStringExtra(EXTRA_VISIT), Visit.class));
                context.startActivity(checkIn);
            }
        }
    }

    @SuppressWarnings("MissingPermission")
    private static void register(Context context, GetVisitsResponse response) {
        if (!response.isSuccess()) {
            return;
        }
        long now = System.currentTimeMillis();
        for (Visit visit : response.getVisits()) {
            if (!VisitFilter.isClass(visit) || VisitFilter.isCancelled(visit) || VisitFilter.isLateCancelled(visit)
                    || VisitFilter.isWaitlisted(visit) || visit.getLocation() == null
                    || visit.getEndDateTime() == null || visit.getEndDateTime().getTime() <= now) {
                continue;
            }
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(String.valueOf(visit.getId()))
                    .setCircularRegion(visit.getLocation().getLatitude(), visit.getLocation().getLongitude(), RADIUS_METERS)
                    .setExpirationDuration(visit.getEndDateTime().getTime() - now)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .build();
            // No entering at registration for a device already inside: the check-in it opens
            // registers the geofences again, which would open it again.
            GeofencingRequest request = new GeofencingRequest.Builder().setInitialTrigger(0).addGeofence(geofence).build();
            // Geofencing fills the event into the intent, so it stays mutable.
            Intent transition = new Intent(context, GeofenceRegistrationReceiver.class).setAction(ACTION_TRANSITION)
                    .putExtra(EXTRA_VISIT, AuthUtils.toJson(visit));
            PendingIntent pending = PendingIntent.getBroadcast(context, (int) visit.getId(), transition,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            LocationServices.getGeofencingClient(context).addGeofences(request, pending)
                    .addOnFailureListener(e -> AppLog.error(e, "Registering a check-in geofence failed"));
        }
    }
}
