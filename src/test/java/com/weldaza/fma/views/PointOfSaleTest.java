/*
 * Drives the shop and checkout through their screens and checks what the server recorded. openShop
 * fires the drawer's shop item and waits for the categories fragment. category and checkoutOf tap
 * a row and build the started activity from its intent, and checkout waits until Place Order is
 * enabled, the sign that cart and payment methods have loaded. After an order, lastSale reads the
 * newest sale from the server's records. firstCard forces a layout of the card list so its rows
 * exist to read. Server and account are reset before every test.
 */
package com.weldaza.fma.views;

import static com.weldaza.fma.AppTestSupport.freshServer;
import static com.weldaza.fma.AppTestSupport.rowsOnceShown;
import static com.weldaza.fma.AppTestSupport.started;
import static com.weldaza.fma.AppTestSupport.tapRow;
import static com.weldaza.fma.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.weldaza.fma.CardScreens;
import com.weldaza.fma.PlayServicesPresent;
import com.weldaza.fma.views.dialogs.CheckoutSuccessDialog;
import com.weldaza.fma.views.schedule.PosCategoriesFragment;
import com.weldaza.hardcorepilates.R;
import com.weldaza.stubserver.StudioData;
import com.weldaza.stubserver.StudioState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The point of sale as the client uses it: the shop in the main screen's drawer, a category's
 * pricing options and checkout (stored card; gift card, account credit and card together; promo
 * codes), against the stand-in sales service. A contract's terms and signing are in SignatureTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class PointOfSaleTest {

    private StudioState server;
    /**
     * The signed-in account in the server's data, read after a sale to check its balance there.
     */
    private StudioData.Account anna;

    @Before
    public void setUp() {
        server = freshServer();
        // Read from server data, not the app, so balance checks see what the sale changed on the
        // server.
        anna = server.findAccount("anna.kowalski@example.com");
    }

    private StudioData.Sale lastSale() {
        // The newest sale is the last record; with no sale recorded, get(-1) throws.
        List<StudioData.Sale> records = server.getData().sales.records;
        return records.get(records.size() - 1);
    }

    static MainNavigationActivity openShop(MainNavigationActivity main) {
        NavigationView drawer = (NavigationView) main.findViewById(R.id.navigation_view);
        // performIdentifierAction runs the menu item as a tap would, opening the shop fragment.
        drawer.getMenu().performIdentifierAction(R.id.menu_shop, 0);
        // The fragment replaces the content after the drawer action, so the test polls for it.
        waitFor("the shop", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_content)
                instanceof PosCategoriesFragment);
        return main;
    }

    private static POSCheckoutActivity checkout(Intent intent) {
        // setup() runs create, start and resume before the cart is loaded.
        POSCheckoutActivity checkout = Robolectric.buildActivity(POSCheckoutActivity.class, intent).setup().get();
        // Place Order stays disabled until cart and payment methods are in, so this is used as the
        // sign the checkout is ready.
        waitFor("the cart and its payment methods", () -> checkout.findViewById(R.id.place_order).isEnabled());
        return checkout;
    }

    private static String text(Activity activity, int id) {
        // Throws if the id is not a TextView in the activity.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        // A null row gives "", so waitFor can compare before the checked card row exists.
        return view == null ? "" : ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The card row of the checkout whose card pays, or null. */
    private static View firstCheckedCard(Activity checkout) {
        // Called for its layout side effect, so the list has child rows to search.
        firstCard(checkout);
        RecyclerView cards = (RecyclerView) checkout.findViewById(R.id.credit_cards);
        // Only laid-out children are searched; the first row whose radio button is checked is
        // returned.
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (((RadioButton) cards.getChildAt(i).findViewById(R.id.radiobutton)).isChecked()) {
                return cards.getChildAt(i);
            }
        }
        // No row is checked.
        return null;
    }

    /** The first card row of the checkout, laid out. */
    private static View firstCard(Activity checkout) {
        RecyclerView cards = (RecyclerView) checkout.findViewById(R.id.credit_cards);
        // RecyclerView creates rows only when laid out; an exact 1080 px width and a height of at
        // most 2000 px give it room to bind its rows.
        cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        cards.layout(0, 0, 1080, 2000);
        // Null when the list has no cards.
        return cards.getChildAt(0);
    }

    /** The checkout of a group-class option bought in the shop. */
    private POSCheckoutActivity checkoutOf(String option) {
        // Each checkout starts from a signed-in main screen, opens the shop, then the group
        // classes.
        MainNavigationActivity main = openShop(CardScreens.openMainScreenSignedIn());
        POSServicesActivity classes = category(main, "Group Classes");
        // Tapping an option starts POSCheckoutActivity; started returns its intent.
        tapRow(classes, option);
        return checkout(started(POSCheckoutActivity.class));
    }

    /** The pricing options of a category, from the shop. */
    public static POSServicesActivity category(MainNavigationActivity main, String name) {
        // Tapping a category row starts POSServicesActivity, which is built from that intent.
        tapRow(main, name);
        return Robolectric.buildActivity(POSServicesActivity.class, started(POSServicesActivity.class)).setup().get();
    }

    @Test
    public void browsesCategoriesAndTheOptionsOfOne() {
        MainNavigationActivity main = openShop(CardScreens.openMainScreenSignedIn());
        // rowsOnceShown waits for the named row and returns all row texts, the section header
        // included.
        assertEquals(List.of("CATEGORIES", "Group Classes", "Private Sessions", "Memberships and autopay"),
                rowsOnceShown(main, "Memberships and autopay"));

        POSServicesActivity classes = category(main, "Group Classes");
        // Deals first, then by price: items (by sessions or for a time), and the category's packages
        // (Intro Week, and the contract).
        assertEquals(List.of("SELECT A PRICING OPTION", "$280.00", "10 Class Pack", "10 classes", "Deal",
                "$32.00", "Single Class", "1 class", "$75.00", "Intro Week", "$179.00", "Unlimited Monthly Membership", "Autopay",
                "$240.00", "Unlimited Month", "Unlimited"), rowsOnceShown(classes, "Unlimited Month"));

    }

    @Test
    public void shopLeftBeforeItsAnswerOpensAgainWithItsCategories() {
        // The drawer's shop item, fired twice here, opens the shop while its categories request is
        // still in flight.
        MainNavigationActivity main = CardScreens.openMainScreenSignedIn();
        NavigationView drawer = (NavigationView) main.findViewById(R.id.navigation_view);
        // The shop asks for its categories as it opens; the schedule replaces it at once.
        drawer.getMenu().performIdentifierAction(R.id.menu_shop, 0);
        // The schedule replaces the shop before the categories answer arrives.
        drawer.getMenu().performIdentifierAction(R.id.menu_schedule, 0);
        openShop(main);
        // Reopened, the shop still lists its categories, so the late first answer left nothing
        // stale behind.
        assertTrue(rowsOnceShown(main, "Memberships and autopay").contains("Group Classes"));
    }

    @Test
    public void checksOutWithTheStoredCardAndShowsTheSuccess() {
        POSCheckoutActivity checkout = checkoutOf("Single Class");

        // 32.00 plus 8.75% tax (2.80) gives 34.80.
        assertEquals("Total: $34.80", text(checkout, R.id.cart_total));
        // The stored card is checked without any tap.
        assertTrue(((RadioButton) firstCard(checkout).findViewById(R.id.radiobutton)).isChecked());
        checkout.findViewById(R.id.place_order).performClick();

        Intent back = started(MainNavigationActivity.class);
        // The checkout starts the main screen with 555 in EXTRA_RESULT_CODE; the success dialog
        // below is opened from this intent.
        assertEquals(555, back.getIntExtra(MainNavigationActivity.EXTRA_RESULT_CODE, 0));
        StudioData.Sale sale = lastSale();
        assertEquals("Single Class", sale.description);
        // The sale records the price before tax, 32.00, while the shown total is 34.80.
        assertEquals("32.00", sale.amount);
        // The stored card ending in 4242 paid.
        assertEquals("Visa 4242", sale.payments);

        MainNavigationActivity shop = Robolectric.buildActivity(MainNavigationActivity.class, back).setup().get();
        // The success dialog is a child fragment of the content fragment, found by its tag once
        // that fragment is attached.
        waitFor("the success dialog", () -> shop.getSupportFragmentManager().findFragmentById(R.id.fragment_content)
                != null && ((Fragment) shop.getSupportFragmentManager().findFragmentById(R.id.fragment_content))
                .getChildFragmentManager().findFragmentByTag("CHECKOUT_SUCCESS_TAG") instanceof CheckoutSuccessDialog);
    }

    @Test
    public void paysWithANewCardAddedAtCheckout() {
        POSCheckoutActivity checkout = checkoutOf("Single Class");

        checkout.findViewById(R.id.add_card).performClick();
        // The add-card screen is started for a result, so the request intent is kept to hand back
        // with the result.
        Intent request = shadowOf(checkout).getNextStartedActivityForResult().intent;
        AddPaymentCardActivity screen = Robolectric.buildActivity(AddPaymentCardActivity.class, request).setup().get();
        ((EditText) screen.findViewById(R.id.full_name_edit_text)).setText("Anna Kowalski");
        ((EditText) screen.findViewById(R.id.credit_card_edit_text)).setText("5555555555554444");
        screen.findViewById(R.id.add_card_expiration_et).requestFocus();
        int[] nextYear = CardScreens.monthFromNow(12);
        CardScreens.pickDate(screen, nextYear[0], nextYear[1]);
        screen.findViewById(R.id.next_button).performClick();
        CardScreens.fillBillingAddress(screen);
        screen.findViewById(R.id.save_button).performClick();
        // The screen finishes only after the server has saved the card.
        waitFor("the new card", screen::isFinishing);
        // The result is handed to the checkout by hand, so its result handler sees the new card.
        shadowOf(checkout).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        // The new card is the one that pays.
        waitFor("the new card to be chosen", () -> checkout.findViewById(R.id.place_order).isEnabled()
                && text(firstCheckedCard(checkout), R.id.text_credit_card).equals("Card ending in 4444"));
        // With the new card checked, the order goes through and the sale is paid with the card
        // ending 4444.
        checkout.findViewById(R.id.place_order).performClick();
        started(MainNavigationActivity.class);
        assertEquals("MasterCard 4444", lastSale().payments);
    }

    @Test
    public void splitsThePaymentAcrossGiftCardAccountCreditAndCard() {
        POSCheckoutActivity checkout = checkoutOf("10 Class Pack");
        // 280.00 plus 8.75% tax (24.50) gives 304.50.
        assertEquals("Total: $304.50", text(checkout, R.id.cart_total));

        ((EditText) checkout.findViewById(R.id.gift_card_number)).setText("GC-5000-1234");
        // The gift card is looked up on the server, so the toggle shows and is checked only after
        // the answer.
        checkout.findViewById(R.id.add_gift_card).performClick();
        CheckBox giftCards = (CheckBox) checkout.findViewById(R.id.gift_card_toggle);
        waitFor("the gift card", () -> giftCards.getVisibility() == View.VISIBLE && giftCards.isChecked());
        // Turning on account credit takes that balance off what the card pays.
        checkout.findViewById(R.id.account_credit_toggle).performClick();
        // 304.50 less 214.50 gives 90.00, the part paid from the gift card and account credit
        // together.
        assertEquals("$214.50", ((TextView) firstCard(checkout).findViewById(R.id.text_card_amount)).getText().toString());

        checkout.findViewById(R.id.place_order).performClick();
        started(MainNavigationActivity.class);
        String payments = lastSale().payments;

        assertTrue(payments, payments.contains("Gift card GC-5000-1234") && payments.contains("Account credit")
                && payments.contains("Visa 4242"));
        // The gift card and account credit are both drained to zero on the server.
        assertEquals("0.00", server.getData().sales.giftCards.get(0).balance);
        assertEquals("0.00", anna.accountBalance);
    }

    @Test
    public void promoCodeLowersTheTotalOrSaysWhyNot() {
        POSCheckoutActivity checkout = checkoutOf("Single Class");
        EditText code = (EditText) checkout.findViewById(R.id.promo_code);
        TextView message = (TextView) checkout.findViewById(R.id.promo_message);

        // An unknown code gives the not-found message.
        code.setText("NOSUCHCODE");
        checkout.findViewById(R.id.apply_promo).performClick();
        waitFor("the unknown code", () -> message.getText().toString().equals(
                checkout.getString(R.string.shoppingcart_promo_code_not_found)));
        // A code that exists but does not cover this option gives the no-match message.
        code.setText("PRIVATE20");
        checkout.findViewById(R.id.apply_promo).performClick();
        waitFor("the code for other services", () -> message.getText().toString().equals(
                checkout.getString(R.string.shoppingcart_promo_code_no_matched)));

        code.setText("WELCOME10");
        checkout.findViewById(R.id.apply_promo).performClick();
        // 10% off 32.00, then 8.75% tax on 28.80.
        waitFor("the lower total", () -> text(checkout, R.id.cart_total).equals("Total: $31.32"));
        // 10% of 32.00 gives 3.20; 28.80 plus 2.52 tax gives 31.32.
        assertEquals("Discount: -$3.20", text(checkout, R.id.cart_discount));
        // The checked card pays the whole discounted total.
        assertEquals("$31.32", text(firstCheckedCard(checkout), R.id.text_card_amount));
    }
}
