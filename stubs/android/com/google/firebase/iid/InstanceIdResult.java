/* Stand-in for Firebase's instance id result (firebase-iid). */
package com.google.firebase.iid;

/**
 * Stand-in for Firebase's instance id result (firebase-iid): the token FirebaseInstanceId made for
 * this device.
 */
public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
