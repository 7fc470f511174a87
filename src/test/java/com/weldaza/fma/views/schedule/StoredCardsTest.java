/*
 * Robolectric tests drive the signed-in client's payment-cards screen against a fresh stub server.
 * Each list row is read as the visible text of its views, joined with " | ". openCards signs in,
 * opens the cards screen and waits for three rows, and both tests start from there. The first test
 * walks through the info dialog, adding a card in a second activity whose result is handed back by
 * hand, and a confirmed delete, checking the rows and the server's recorded calls after each step.
 * The second test makes a pull-to-refresh load fail and checks that the spinner stops.
 */
package com.weldaza.fma.views.schedule;

import static com.weldaza.fma.AppTestSupport.freshServer;
import static com.weldaza.fma.AppTestSupport.waitFor;
import static com.weldaza.fma.CardScreens.fillBillingAddress;
import static com.weldaza.fma.AppTestSupport.dialog;
import static com.weldaza.fma.CardScreens.monthFromNow;
import static com.weldaza.fma.CardScreens.pickDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.weldaza.fma.CardScreens;
import com.weldaza.fma.PlayServicesPresent;
import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.fma.views.AddPaymentCardActivity;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.dialogs.CardInfoDialog;
import com.weldaza.hardcorepilates.R;
import com.weldaza.stubserver.StudioState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Job e: the client's stored payment methods are listed; a card is added through
 * AddPaymentCardActivity and deleted after asking; the info icon lists the accepted brands.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class StoredCardsTest {

    private static List<String> rowTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        // Only child views attached now are read, not the adapter's item count, so a row scrolled
        // off screen would not appear in the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i)));
        }
        return texts;
    }

    private static String text(View view) {
        // A hidden TextView gives an empty string and drops out. For example, a row with a visible
        // title "Account credit" and subtitle "Balance: $40.00" reads as "Account credit |
        // Balance: $40.00".
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = text(((ViewGroup) view).getChildAt(i));
                // Empty children are skipped, so no separator appears twice or at an end.
                if (!child.isEmpty()) {
                    out.append(out.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return out.toString();
    }

    /** The signed-in client's payment cards, opened from the main screen, once their three rows show. */
    private static MainNavigationActivity openCards() {
        MainNavigationActivity main = CardScreens.openMainScreenSignedIn();
        main.navigateTo(ActivityNavigator.getCreditCardsScreen());
        // The wait checks for three rows, not just a list, because the RecyclerView can be
        // attached before the load fills it.
        waitFor("the cards", () -> main.findViewById(android.R.id.list) != null
                && ((RecyclerView) main.findViewById(android.R.id.list)).getChildCount() == 3);
        return main;
    }

    @Test
    public void listsAddsAndDeletesCards() {
        StudioState server = freshServer();
        MainNavigationActivity main = openCards();
        RecyclerView list = main.findViewById(android.R.id.list);
        assertEquals("[Account credit | Balance: $40.00, 4242, Add a card]", rowTexts(list).toString());

        // The info icon lists the brands the studio accepts.
        list.getChildAt(2).findViewById(R.id.info_icon).performClick();
        // The info dialog is a child fragment of the screen in fragment_content, so it is looked
        // up in that fragment's child manager and not in the activity's.
        PosCcProfileFragment screen = (PosCcProfileFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_content);
        waitFor("the info dialog", () -> screen.getChildFragmentManager().findFragmentByTag("CARD_INFO_DIALOG_TAG") != null);
        CardInfoDialog info = (CardInfoDialog) screen.getChildFragmentManager().findFragmentByTag("CARD_INFO_DIALOG_TAG");
        // The dialog fragment is found before its view is built, which is why a second wait is
        // needed.
        waitFor("its list", () -> info.getView() != null);
        assertEquals("Cards accepted here | Visa | MasterCard | American Express | OK", text(info.getView()));
        info.dismiss();

        // Adding opens the add-card screen; with methods on file it replaces the card on file, and
        // once it reports the card the list is loaded again.
        list.getChildAt(2).performClick();
        // The add row starts AddPaymentCardActivity for a result. Robolectric only records that
        // start, so the test builds the activity itself from the same intent.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        AddPaymentCardActivity add = Robolectric.buildActivity(AddPaymentCardActivity.class, request.intent).setup().get();
        ((EditText) add.findViewById(R.id.full_name_edit_text)).setText("Anna Kowalski");
        ((EditText) add.findViewById(R.id.credit_card_edit_text)).setText("5555555555554444");
        add.findViewById(R.id.add_card_expiration_et).requestFocus();
        int[] nextYear = monthFromNow(12);
        pickDate(add, nextYear[0], nextYear[1]);
        add.findViewById(R.id.next_button).performClick();
        fillBillingAddress(add);
        add.findViewById(R.id.save_button).performClick();
        waitFor("the card to be saved", add::isFinishing);
        // The finished activity's code and data are passed back by hand. Without this the screen
        // never hears of the new card and the list is not loaded again.
        shadowOf(main).receiveResult(request.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        waitFor("the new card", () -> rowTexts(list).contains("4444"));
        // With a card on file, adding replaces it, so 4242 becomes 4444 and the list stays at
        // three rows.
        assertEquals("[Account credit | Balance: $40.00, 4444, Add a card]", rowTexts(list).toString());
        assertTrue(server.getCalls().contains("POST fma/AddOrUpdateClients"));

        // Tapping a card asks first; the card on file is named as such.
        list.getChildAt(1).performClick();
        AlertDialog confirm = dialog();
        assertEquals(main.getString(R.string.delete_subscriber_card_message), shadowOf(confirm).getMessage().toString());
        // The card's id is read before confirming, because after the delete the account's card
        // list is empty.
        long cardId = server.findAccount("anna.kowalski@example.com").cards.get(0).id;
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the delete completes, the row count falls from three to two.
        waitFor("the card to go", () -> list.getChildCount() == 2);
        assertEquals("[Account credit | Balance: $40.00, Add a card]", rowTexts(list).toString());
        assertTrue(server.getCalls().contains("DELETE connect/users/9001/billinginfo/" + cardId));
        assertTrue(server.findAccount("anna.kowalski@example.com").cards.isEmpty());
        assertFalse(confirm.isShowing());
    }

    @Test
    public void aPullWhoseLoadFailsStopsSpinning() {
        StudioState server = freshServer();
        MainNavigationActivity main = openCards();
        PosCcProfileFragment screen = (PosCcProfileFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_content);
        // Only the next request to the payment-methods path fails, with status 500.
        server.failNext("payments/sites/5731/paymentmethods", 500);
        SwipeRefreshLayout pull = (SwipeRefreshLayout) screen.getView().findViewById(R.id.swipe_container);
        // The spinner is set by hand and onRefresh is called directly, just as a swipe would do.
        pull.setRefreshing(true);
        screen.onRefresh();
        // The dialog helper runs before the check, so the assertion comes after the alert raised
        // by the failed load.
        dialog();
        assertFalse(pull.isRefreshing());
    }
}
