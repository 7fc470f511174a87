package com.weldaza.fma.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weldaza.fma.Application;
import com.weldaza.hardcorepilates.R;

/**
 * Keeps this device's push registration: whether it is registered and for which user, and
 * whether unread messages are waiting. Everything lives in the "FMAPref" preferences.
 */
public final class NotificationRegistrar {

    private static final String PREFERENCES = "FMAPref";
    private static final String KEY_REGISTERED = "NotificationRegistrar.REGISTERED";
    private static final String KEY_USER_ID = "NotificationRegistrar.USER_ID";
    private static final String KEY_UNREAD = "NotificationRegistrar.HAS_UNREAD_MESSAGES";

    private NotificationRegistrar() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Registers the device for the user's notifications. prompted tells that the user has just
     * allowed notifications; otherwise the registration is only renewed (for the current user)
     * when the notification setting is on.
     *
     * @param userId the signed-in user's id, empty without one
     */
    public static void register(Context context, String userId, boolean prompted) {
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.preference_key_notification), false);
        if (!prompted && !enabled) {
            return;
        }
        getPreferences(context).edit()
                .putBoolean(KEY_REGISTERED, true)
                .putString(KEY_USER_ID, userId)
                .apply();
    }

    /**
     * Drops the device's registration.
     */
    public static void unregister(Context context) {
        getPreferences(context).edit()
                .remove(KEY_REGISTERED)
                .remove(KEY_USER_ID)
                .apply();
    }

    /**
     * Removes this app's notifications from the status bar.
     */
    public static void clearNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    public static void setHasUnreadMessages(boolean hasUnreadMessages) {
        getPreferences(Application.getInstance()).edit().putBoolean(KEY_UNREAD, hasUnreadMessages).apply();
    }

    public static boolean hasUnreadMessages() {
        return getPreferences(Application.getInstance()).getBoolean(KEY_UNREAD, false);
    }
}
