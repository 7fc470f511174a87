/* Stand-in for the device's geofencing, Google Play services' location service (test code): records the geofences registered and sends their transitions as the device does. */
package com.weldaza.stubdevice;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Play services' geofencing, which Robolectric's device does not have: a shadow of
 * GeofencingClient (named in the tests' and the start command's @Config). A geofence registered
 * again under its request id replaces the earlier one. As on a device, a request whose initial
 * trigger holds INITIAL_TRIGGER_ENTER enters at once each of its geofences the device is in.
 */
@Implements(GeofencingClient.class)
public class DeviceGeofencing {

    private static final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> intents = new LinkedHashMap<>();
    private static final Pattern CIRCLE = Pattern.compile("(-?[\\d.]+), (-?[\\d.]+) ([\\d.]+)m");
    private static Location here;

    @Implementation
    protected Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        for (Geofence geofence : request.getGeofences()) {
            geofences.put(geofence.getRequestId(), geofence);
            intents.put(geofence.getRequestId(), intent);
            if ((request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0 && isInside(geofence)) {
                try {
                    enter(geofence.getRequestId(), here);
                } catch (PendingIntent.CanceledException e) {
                    return Tasks.forException(e);
                }
            }
        }
        return Tasks.forResult(null);
    }

    /** Where the device is; null (as after reset) when it has no location. */
    public static void setLocation(Location location) {
        here = location;
    }

    /** Whether the device's location is within the geofence's circle (as its toString tells it). */
    private static boolean isInside(Geofence geofence) {
        Matcher circle = CIRCLE.matcher(geofence.toString());
        if (here == null || !circle.find()) {
            return false;
        }
        float[] distance = new float[1];
        Location.distanceBetween(here.getLatitude(), here.getLongitude(),
                Double.parseDouble(circle.group(1)), Double.parseDouble(circle.group(2)), distance);
        return distance[0] <= Float.parseFloat(circle.group(3));
    }

    /** The registered geofences by request id; toString tells a geofence's circle and expiry. */
    public static Map<String, Geofence> registered() {
        return geofences;
    }

    /** Forgets every geofence and the location, as a fresh device has none. */
    public static void reset() {
        geofences.clear();
        intents.clear();
        here = null;
    }

    /**
     * The device enters the geofence at the location: its PendingIntent is sent with the
     * transition, the geofence and the location, under the extras GeofencingEvent reads.
     */
    public static void enter(String requestId, Location location) throws PendingIntent.CanceledException {
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofences.get(requestId)).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(parcel.marshall());
        parcel.recycle();
        Intent event = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
        intents.get(requestId).send(RuntimeEnvironment.getApplication(), 0, event);
    }
}
