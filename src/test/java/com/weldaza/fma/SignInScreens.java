package com.weldaza.fma;

import static com.weldaza.fma.AppTestSupport.dialog;
import static com.weldaza.fma.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.SplashActivity;
import com.weldaza.hardcorepilates.R;

import org.robolectric.Robolectric;

/**
 * Test helpers of the sign-in screens: the app started as a user would (so the gym, its settings
 * and the session token are there as in use), the sign-in screen the main screen asks for, and
 * the fragment an activity shows. Tests using them run with @Config(shadows = PlayServicesPresent.class).
 */
public final class SignInScreens {

    private SignInScreens() {
    }

    /**
     * Starts the app, answers the notification prompt and opens the main screen it routes to.
     */
    public static MainNavigationActivity openMainScreen() {
        return Robolectric.buildActivity(MainNavigationActivity.class, startToMainScreen()).setup().get();
    }

    /**
     * Starts the app and answers the notification prompt; the start's intent of the main screen.
     */
    public static Intent startToMainScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return nextStarted(splash);
    }

    /**
     * Taps the entry of the main screen's drawer.
     */
    public static void openDrawerEntry(MainNavigationActivity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(itemId, 0);
    }

    /**
     * The sign-in screen a guest's main screen opens when the upcoming classes are asked for.
     */
    public static AuthenticationActivity openSignIn() {
        MainNavigationActivity main = openMainScreen();
        openDrawerEntry(main, R.id.menu_classes);
        Intent signIn = nextStarted(main);
        assertEquals(AuthenticationActivity.class.getName(), signIn.getComponent().getClassName());
        return Robolectric.buildActivity(AuthenticationActivity.class, signIn).setup().get();
    }

    /**
     * The login form, reached from the sign-in screen's options.
     */
    public static AuthenticationActivity openLoginForm() {
        AuthenticationActivity signIn = openSignIn();
        signIn.findViewById(R.id.login).performClick();
        waitFor("the login form", () -> shown(signIn) instanceof com.weldaza.fma.views.LoginFragment);
        return signIn;
    }

    public static Intent nextStarted(FragmentActivity activity) {
        waitFor("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The fragment shown in the activity's content area.
     */
    public static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }
}
