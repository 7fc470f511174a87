/*
 * Launches the app the way a phone's launcher does, against a freshly reset server, and prints
 * where it lands. It builds the splash activity from a MAIN/LAUNCHER intent and waits for the
 * first alert dialog. It prints that dialog's title and positive button, then taps it. It then
 * builds whichever activity the splash started and lets the main looper run for about a second.
 * Finally it prints the activity class, the fragment in the content area, the title and every
 * visible non-empty text. The output is informational only, as nothing is asserted.
 */
package com.weldaza.fma;

import static com.weldaza.fma.AppTestSupport.freshServer;
import static com.weldaza.fma.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.views.SplashActivity;
import com.weldaza.hardcorepilates.R;
import com.weldaza.stubdevice.DeviceGeofencing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (README): launches the app as a phone does, from its launcher activity, against
 * the stand-in server and the device's stand-ins (calendar, geofencing), answers the first-launch
 * notification prompt, and prints the screen it lands on. Not a test: Surefire runs it only when
 * named with -Dtest=LaunchApp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesPresent.class, DeviceGeofencing.class})
public class LaunchApp {

    @Test
    public void launch() {
        freshServer();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Only the latest alert dialog is read, so the first one the splash shows is taken as the
        // prompt.
        waitFor("the notification prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Prompt: " + shadowOf(prompt).getTitle() + " -> " + prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the next screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The next activity is built from the splash's own started intent, so it receives the same
        // extras the splash passed.
        Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        // The condition is always true, so each waitFor call returns after one 50 ms slice of
        // looper time; with the loop below, that is 21 slices, about 1.05 s, for delayed posts and
        // animations to run.
        waitFor("the screen's content", () -> true);
        for (int i = 0; i < 20; i++) {
            waitFor("the screen to settle", () -> true);
        }

        System.out.println("Activity: " + screen.getClass().getName());
        if (screen instanceof FragmentActivity) {
            // The content area may be empty on some screens, which prints "none".
            Fragment fragment = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragment_content);
            System.out.println("Fragment: " + (fragment == null ? "none" : fragment.getClass().getName()));
        }
        System.out.println("Title: " + screen.getTitle());
        StringBuilder texts = new StringBuilder();
        collectTexts(screen.getWindow().getDecorView(), texts);
        System.out.print("Visible texts:\n" + texts);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // Hidden views and their whole subtrees are skipped; unlike AppTestSupport's helper, edit
    // fields are included, empty texts are dropped, and each text gets its own indented line.
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
