package com.weldaza.fma.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.galrelor.domain.FavoriteClass;
import com.weldaza.fma.Application;
import com.weldaza.fma.views.MainNavigationActivity;

/**
 * Starts the app's screens.
 */
public final class ActivityNavigator {

    /**
     * Intent extra of MainNavigationActivity: the class name of the fragment to show.
     */
    public static final String EXTRA_FRAGMENT = "ActivityNavigator.EXTRA_FRAGMENT";

    private static final String GYM_SELECTION_ACTIVITY = "com.weldaza.fma.views.InitLocationActivity";
    private static final String CLASS_DETAILS_FRAGMENT = "com.weldaza.fma.views.schedule.ScheduleClassDetailFragment";

    private ActivityNavigator() {
    }

    /**
     * Opens the main screen on the named fragment; null shows the default screen.
     */
    public static void startMainActivity(Context context, String className) {
        startMainActivityWithExtras(context, className, null);
    }

    /**
     * Opens the main screen on the named fragment, which gets the extras as its arguments.
     */
    public static void startMainActivityWithExtras(Context context, String className, Bundle extras) {
        Intent intent = new Intent(context, MainNavigationActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_FRAGMENT, className);
        // A task of its own, cleared first: it may be started from the application context, and
        // Back must not return to the start-up screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the gym selection, in a cleared task of its own like the main screen.
     */
    public static void startGymSelection(Activity activity) {
        Intent intent = new Intent();
        intent.setClassName(activity, GYM_SELECTION_ACTIVITY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * The details screen of a class, for MainNavigationActivity.navigateTo. It is made by class
     * name: the screen joins with the schedule, and so does handing it the class.
     */
    public static Fragment createClassDetails(FavoriteClass favoriteClass) {
        return Fragment.instantiate(Application.getAppContext(), CLASS_DETAILS_FRAGMENT);
    }
}
