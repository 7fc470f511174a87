package com.galrelor.converters;

import android.content.Context;

import com.galrelor.data.session.SessionManager;

/**
 * Decides what a failed token refresh means for the session.
 */
public final class ApiTokenPolicy {

    private ApiTokenPolicy() {
    }

    /**
     * True when the refresh that failed was of a signed-in user's token: that session is over and
     * the user has to sign in again. A guest token's failure only fails the request.
     */
    public static boolean shouldLogOut(Context context) {
        return SessionManager.isUserLoggedIn();
    }
}
