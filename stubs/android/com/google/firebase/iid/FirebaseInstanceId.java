/* Stand-in for Firebase's instance id service (firebase-iid): a token made on this machine. */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Stand-in for Firebase's instance id service (firebase-iid), whose real SDK needs Google's
 * servers to hand out a token. This one makes the token on this machine, once per process, and
 * hands it back through a real, already completed Task from play-services-tasks.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token;

    /**
     * The token has the form of a real one: the instance id, a colon, then random characters.
     */
    private FirebaseInstanceId() {
        SecureRandom random = new SecureRandom();
        byte[] idBytes = new byte[8];
        random.nextBytes(idBytes);
        StringBuilder builder = new StringBuilder();
        for (byte b : idBytes) {
            builder.append(String.format("%02x", b));
        }
        token = builder + ":" + UUID.randomUUID().toString().replace("-", "");
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * The device's token, as a completed task.
     */
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult(token));
    }
}
