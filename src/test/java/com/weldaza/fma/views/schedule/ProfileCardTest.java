/*
 * Drives the billing screen of a signed-in client under Robolectric against a freshly reset studio
 * server state, checking both what the screen shows for the stored card and what the server keeps
 * after an update. The test first waits for the stored card text, then submits a bad number and a
 * past expiry month that must each raise an error dialog. It then clears the server's call log and
 * submits a valid card with a future expiry and a city. Finally it reads the saved account record
 * straight from the server state and closes the success dialog to check the activity's result
 * code.
 */
package com.weldaza.fma.views.schedule;

import static com.weldaza.fma.AppTestSupport.freshServer;
import static com.weldaza.fma.AppTestSupport.waitFor;
import static com.weldaza.fma.AppTestSupport.dialog;
import static com.weldaza.fma.CardScreens.monthFromNow;
import static com.weldaza.fma.CardScreens.pickDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weldaza.fma.CardScreens;
import com.weldaza.fma.PlayServicesPresent;
import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.hardcorepilates.R;
import com.weldaza.stubserver.StudioData;
import com.weldaza.stubserver.StudioState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job f: the card on file on the client's profile is shown and replaced; the studio keeps only
 * its last four digits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class ProfileCardTest {

    @Test
    public void updatesTheCardOnFileKeepingOnlyItsLastFourDigits() {
        StudioState server = freshServer();
        MainNavigationActivity main = CardScreens.openMainScreenSignedIn();
        main.navigateTo(ActivityNavigator.billingInfoScreen());
        TextView stored = main.findViewById(R.id.stored_cc_info);
        // The card text loads asynchronously, so the wait needs both the view to exist and its
        // text to contain the seeded last four digits before the exact text is compared.
        waitFor("the stored card", () -> main.findViewById(R.id.stored_cc_info) != null
                && ((TextView) main.findViewById(R.id.stored_cc_info)).getText().toString().contains("4242"));
        // Looked up again because the lookup before the wait may have run before the view existed.
        stored = main.findViewById(R.id.stored_cc_info);
        assertEquals("Name on card: Anna Kowalski\nVisa ending in 4242, expires 12/2030", stored.getText().toString());

        // A wrong check digit is refused before anything is sent, and so is a month gone by.
        EditText number = main.findViewById(R.id.card_number);
        number.setText("5555555555554445");
        // Sixteen digits typed without spaces come back grouped in fours, so the field reformats
        // its text as it is edited.
        assertEquals("5555 5555 5555 4445", number.getText().toString());
        // This number differs only in its last digit from the one used for the valid update below,
        // so it fails the check-digit test and the error dialog appears without a request.
        main.findViewById(R.id.update).performClick();
        AlertDialog error = dialog();
        assertEquals(main.getString(R.string.checkout_cc_number_invalid), shadowOf(error).getMessage().toString());
        error.dismiss();
        main.findViewById(R.id.expiration_date).performClick();
        // monthFromNow(-1) gives a year and month one month back, and picking it must raise the
        // expiry error at once.
        int[] lastMonth = monthFromNow(-1);
        pickDate(main, lastMonth[0], lastMonth[1]);
        AlertDialog expired = dialog();
        assertEquals(main.getString(R.string.dialog_expiration_date_invalid), shadowOf(expired).getMessage().toString());
        expired.dismiss();
        // Clearing the recorded calls here means the POST found below can only come from the valid
        // submit.
        server.clearCalls();

        number.setText("5555555555554444");
        main.findViewById(R.id.expiration_date).performClick();
        int[] nextYear = monthFromNow(12);
        pickDate(main, nextYear[0], nextYear[1]);
        ((EditText) main.findViewById(R.id.city)).setText("Oakland");
        main.findViewById(R.id.update).performClick();
        AlertDialog saved = dialog();
        assertEquals(main.getString(R.string.changes_saved_message), shadowOf(saved).getMessage().toString());
        assertTrue(server.getCalls().contains("POST fma/AddOrUpdateClients"));

        // The first card of the seeded account is the one the update replaced.
        StudioData.Card onFile = server.findAccount("anna.kowalski@example.com").cards.get(0);
        assertTrue(onFile.onFile);
        assertEquals("4444", onFile.lastFour);
        assertEquals("MasterCard", onFile.cardType);
        // The stored month is the picked month value plus one, so a picked 5 would be saved as 6.
        assertEquals(nextYear[1] + 1, onFile.expMonth);
        assertEquals("Oakland", onFile.city);
        // The whole server data is serialized to JSON so the full number is searched for in every
        // field, not only in the card record.
        assertFalse(new Gson().toJson(server.getData()).contains("5555555555554444"));

        // Closing the message tells the stored-cards screen to load its cards again.
        saved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result code is set only after the positive button's handler runs, so the test polls
        // for it instead of asserting at once.
        waitFor("the dialog to close", () -> main.getResultCode() == 4095);
    }
}
