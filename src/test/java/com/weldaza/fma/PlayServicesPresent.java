package com.weldaza.fma;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A device with Google Play services: Robolectric's device has none, so the check would always
 * fail. A test may set another result.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServicesPresent {

    public static int result = ConnectionResult.SUCCESS;

    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return result;
    }
}
