package com.weldaza.fma.views;

import static com.weldaza.fma.AppTestSupport.freshServer;
import static com.weldaza.fma.AppTestSupport.waitFor;
import static com.weldaza.fma.CardScreens.fillBillingAddress;
import static com.weldaza.fma.AppTestSupport.dialog;
import static com.weldaza.fma.CardScreens.monthFromNow;
import static com.weldaza.fma.CardScreens.pickDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.weldaza.fma.CardScreens;
import com.weldaza.fma.PlayServicesPresent;
import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.hardcorepilates.R;
import com.weldaza.stubserver.StudioData;
import com.weldaza.stubserver.StudioState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Job b, the new-card part: adding a card in two steps (card, then billing address), reached from
 * the stored cards; a bad number, a brand the studio does not take and an expired card are each
 * refused as the screen says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class AddPaymentCardTest {

    @Test
    public void addsACardInTwoStepsRefusingBadNumbersBrandsAndDates() {
        StudioState server = freshServer();
        MainNavigationActivity main = CardScreens.openMainScreenSignedIn();
        main.navigateTo(ActivityNavigator.getCreditCardsScreen());
        waitFor("the cards", () -> main.findViewById(android.R.id.list) != null
                && ((RecyclerView) main.findViewById(android.R.id.list)).getChildCount() == 3);
        ((RecyclerView) main.findViewById(android.R.id.list)).getChildAt(2).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        AddPaymentCardActivity screen = Robolectric.buildActivity(AddPaymentCardActivity.class, intent).setup().get();

        // Step one: the card.
        ((EditText) screen.findViewById(R.id.full_name_edit_text)).setText("Anna Kowalski");
        EditText number = screen.findViewById(R.id.credit_card_edit_text);
        number.setText("4111111111111112");
        // A tap on the date field focuses it, which opens the date picker.
        screen.findViewById(R.id.add_card_expiration_et).requestFocus();
        int[] lastMonth = monthFromNow(-1);
        pickDate(screen, lastMonth[0], lastMonth[1]);
        screen.findViewById(R.id.next_button).performClick();
        assertEquals(screen.getString(R.string.invalid_card_number),
                ((TextInputLayout) screen.findViewById(R.id.credit_card_layout)).getError().toString());

        number.setText("6011111111111117");
        screen.findViewById(R.id.next_button).performClick();
        AlertDialog refused = dialog();
        assertEquals(screen.getString(R.string.pos_card_not_accepted_message, "Hardcore Pilates"),
                shadowOf(refused).getMessage().toString());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("", number.getText().toString());

        number.setText("5555555555554444");
        screen.findViewById(R.id.next_button).performClick();

        // Step two: the billing address, with the countries and states of the account service.
        ViewGroup form = screen.findViewById(R.id.main_view);
        assertTrue(form.getChildAt(0).findViewById(R.id.country_spinner) != null);
        fillBillingAddress(screen);
        assertEquals("United States", ((Spinner) screen.findViewById(R.id.country_spinner)).getSelectedItem());
        screen.findViewById(R.id.save_button).performClick();
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.generic_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.save_button).isEnabled());

        // Back to the card for a date still to come, then saved.
        screen.onBackPressed();
        screen.findViewById(R.id.add_card_expiration_et).requestFocus();
        int[] nextYear = monthFromNow(12);
        pickDate(screen, nextYear[0], nextYear[1]);
        screen.findViewById(R.id.next_button).performClick();
        // A billing address in a country without provinces has no state to choose.
        Spinner countries = screen.findViewById(R.id.country_spinner);
        countries.setSelection(countries.getCount() - 1);
        assertEquals("Singapore", countries.getSelectedItem());
        Spinner states = screen.findViewById(R.id.state_spinner);
        waitFor("no provinces", () -> screen.getString(R.string.no_provinces_message).equals(states.getSelectedItem()));
        screen.findViewById(R.id.save_button).performClick();
        waitFor("the card to be saved", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("4444", shadowOf(screen).getResultIntent().getStringExtra("SELECTED_PAYMENT_METHOD_LAST_FOUR"));

        // The refused upload to the card on file left it as it was; the card went to the stored cards.
        StudioData.Account account = server.findAccount("anna.kowalski@example.com");
        assertEquals(2, account.cards.size());
        assertEquals("4242", account.cards.get(0).lastFour);
        StudioData.Card card = account.cards.get(1);
        assertEquals("4444", card.lastFour);
        assertEquals("MasterCard", card.cardType);
        assertEquals(nextYear[1] + 1, card.expMonth);
        assertEquals(nextYear[0], card.expYear);
        assertEquals("Anna Kowalski", card.cardHolder);
    }
}
