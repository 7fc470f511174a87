package com.weldaza.fma;

import static com.weldaza.fma.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.Spinner;

import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.hardcorepilates.R;


import java.util.Calendar;

/**
 * Test helpers of the payment card screens: the main screen reached by a signed-in client through
 * the app's start (so the gym, its site and the client are loaded as in use), and picking a date
 * in the app's date picker. Tests using them run with @Config(shadows = PlayServicesPresent.class).
 */
public final class CardScreens {

    private CardScreens() {
    }

    /**
     * Signs the seeded client in, starts the app and opens the main screen it routes to.
     */
    public static MainNavigationActivity openMainScreenSignedIn() {
        AppTestSupport.signIn();
        return SignInScreens.openMainScreen();
    }

    /**
     * Picks the first day of the month (0-based) and year in the date picker the activity shows.
     */
    public static void pickDate(FragmentActivity activity, int year, int month) {
        waitFor("the date picker", () -> activity.getSupportFragmentManager().findFragmentByTag("DialogHelper.DIALOG") != null);
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogHelper.DIALOG");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        dialog.updateDate(year, month, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills the billing step of the add-card screen once its states have loaded: California, and
     * the seeded client's street, city and ZIP code.
     */
    public static void fillBillingAddress(Activity screen) {
        Spinner states = screen.findViewById(R.id.state_spinner);
        waitFor("the states", () -> states.isEnabled() && states.getCount() == 4);
        states.setSelection(1);
        ((EditText) screen.findViewById(R.id.address_edit_text)).setText("45 Howard Street");
        ((EditText) screen.findViewById(R.id.city_edit_text)).setText("San Francisco");
        ((EditText) screen.findViewById(R.id.zip_edit_text)).setText("94105");
    }

    /**
     * A month from now (offset in months) as {year, 0-based month}.
     */
    public static int[] monthFromNow(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, offset);
        return new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)};
    }
}
