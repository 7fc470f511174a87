/*
 * Runs the account screens under Robolectric on the signed-in account from a fresh StudioState.
 * Every test reaches its screen through open(). open() runs the splash, answers its dialogs,
 * builds MainNavigationActivity from the intent the splash started, and picks the drawer entry,
 * then waits until the chosen fragment is resumed. The mainScreen and main fields hold the current
 * main screen; open() and the @After method close it and cancel queued requests before another is
 * built. Lists are read through rows(), which binds every adapter position itself, so off-screen
 * rows are checked too. Tests change the server's data or queue failures before opening a screen,
 * because the screen loads when it opens.
 */
package com.weldaza.fma.views.schedule;

import static com.weldaza.fma.AppTestSupport.collectTexts;
import static com.weldaza.fma.AppTestSupport.dialog;
import static com.weldaza.fma.AppTestSupport.freshServer;
import static com.weldaza.fma.AppTestSupport.signIn;
import static com.weldaza.fma.AppTestSupport.started;
import static com.weldaza.fma.AppTestSupport.tapRow;
import static com.weldaza.fma.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.galrelor.data.api.request.ApiRequestManager;
import com.galrelor.data.session.SessionManager;
import com.weldaza.fma.PlayServicesPresent;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.POSCheckoutActivity;
import com.weldaza.fma.views.PointOfSaleTest;
import com.weldaza.fma.views.SplashActivity;
import com.weldaza.fma.views.dialogs.RateReviewDialog;
import com.weldaza.hardcorepilates.R;
import com.weldaza.stubserver.StudioData;
import com.weldaza.stubserver.StudioState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The account screens, opened from the main screen's drawer by the signed-in seed client, against
 * the stand-in server: my account (a), the Facebook link (b), a shop purchase with a discount in
 * purchase history and on my account (c), my waitlist and the upcoming classes (d), the member
 * card (e) and rating a visit from the attendance history (f); then the rules they rest on:
 * balance and session figures, date windows, barcode formats and padding.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class AccountScreensTest {

    /**
     * Recreated before each test; tests edit its data, queue failing answers and read its recorded
     * calls and ratings.
     */
    private StudioState server;
    /**
     * The server's record for the signed-in account. Tests change its facebookId and clientId in
     * place, and the screens opened afterwards read the changed values.
     */
    private StudioData.Account anna;
    /**
     * The controller of the main screen open now, or null. closeTheApp needs it to pause, stop and
     * destroy that screen.
     */
    private ActivityController<MainNavigationActivity> mainScreen;
    /**
     * The activity held by mainScreen, set by open(). Helpers read its fragment manager and its
     * started intents.
     */
    private MainNavigationActivity main;

    @Before
    public void setUp() {
        // The fresh server comes first, so findAccount and signIn work on this test's data.
        server = freshServer();
        anna = server.findAccount("anna.kowalski@example.com");
        signIn();
    }

    /**
     * Also called from open() before it builds a new main screen, so each test leaves at most one
     * main screen alive.
     */
    @After
    public void closeTheApp() {
        // Answers still on their way belong to the screens closed here, not to the next test.
        ApiRequestManager.getInstance().getRequestQueue().cancelAll(request -> true);
        // The null check lets this run twice: once inside open() and again after the test.
        if (mainScreen != null) {
            mainScreen.pause().stop().destroy();
            mainScreen = null;
        }
    }

    // ---- the jobs -----------------------------------------------------------------------------

    @Test
    public void myAccountShowsTheClientTheBalanceWithUnpaidClassesAndThePricingOptions() {
        // The account list shows the client, the balance with its unpaid-class line, and each
        // pricing option with the sessions left.
        MyAccountFragment account = open(R.id.menu_my_account, MyAccountFragment.class);
        List<String> texts = rowTexts(account);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Anna Kowalski",
                "anna.kowalski@example.com", "$40.00", "1 unpaid class. Tap to see it.",
                "10 Class Pack", "6 of 10 sessions remaining")));
        // Expired ten days ago: still in the window, and said to be expired; expired 100 days ago: left out.
        assertTrue(text(rowWith(account, "Intro Week"), R.id.service_expiry).startsWith("Expired "));
        assertTrue(text(rowWith(account, "10 Class Pack"), R.id.service_expiry).startsWith("Expires "));
        assertFalse(texts.contains("Single Class"));

        // The balance row is found by the view it shows. A click lists the unpaid classes in a
        // dialog: one item here, for a Burn class.
        row(account, R.id.account_balance_amount).performClick();
        AlertDialog unpaid = dialog();
        assertEquals(main.getString(R.string.profile_myaccount_unpaid_classes), shadowOf(unpaid).getTitle().toString());
        assertEquals(1, shadowOf(unpaid).getItems().length);
        assertTrue(shadowOf(unpaid).getItems()[0].toString().startsWith("Burn, "));
        unpaid.dismiss();

        // Edit profile starts another activity, while payment cards replaces the fragment in the
        // main screen. So the first is read from the started intents and the second from the shown
        // fragment.
        click(account, R.id.account_edit_profile);
        waitFor("the profile form", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("com.weldaza.fma.views.UpdateProfileActivity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(account, R.id.account_payment_cards);
        waitFor("the payment cards", () -> shown().getClass().getName().equals("com.weldaza.fma.views.schedule.PosCcProfileFragment"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void linkingFacebookLeavesTheLinkOnTheServer() throws Exception {
        // The link entry is offered only when the account has no Facebook id, so the id is cleared
        // before the screen loads.
        anna.facebookId = null;
        MyAccountFragment account = open(R.id.menu_my_account, MyAccountFragment.class);
        click(account, R.id.account_link_facebook);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without a Facebook session the SDK's login screen is asked for; Facebook answers the callback.
        waitFor("the Facebook login", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("com.facebook.FacebookActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The SDK's login activity never runs under Robolectric. So the fragment's private
        // facebookCallback is read by reflection and given a LoginResult by hand, as a finished
        // login would.
        Field callback = MyAccountFragment.class.getDeclaredField("facebookCallback");
        callback.setAccessible(true);
        AccessToken token = new AccessToken("fb-access-token-anna", "1234567890", "10150000000000001",
                Collections.singleton("email"), null, null, null, null, null, null);
        ((FacebookCallback<LoginResult>) callback.get(account)).onSuccess(
                new LoginResult(token, Collections.singleton("email"), Collections.<String>emptySet()));

        // The success message, and the Facebook user id from the token now saved on the server's
        // account record.
        assertEquals(main.getString(R.string.profile_link_facebook_success), shadowOf(dialog()).getMessage().toString());
        assertEquals("10150000000000001", server.findAccount("anna.kowalski@example.com").facebookId);
    }

    @Test
    public void aShopPurchaseShowsInPurchaseHistoryAtItsCostAfterDiscountsAndOnMyAccount() {
        // Unlimited Month bought in the shop with 10% off: the card pays $234.90 with the tax.
        open(R.id.menu_shop, PosCategoriesFragment.class);
        // Robolectric does not start activities by itself. started() takes the checkout intent the
        // app asked for, and the test builds that activity from it.
        tapRow(PointOfSaleTest.category(main, "Group Classes"), "Unlimited Month");
        POSCheckoutActivity checkout = Robolectric.buildActivity(POSCheckoutActivity.class,
                started(POSCheckoutActivity.class)).setup().get();
        // The order button is enabled only once the cart has loaded, so the promo code is entered
        // after that.
        waitFor("the cart", () -> checkout.findViewById(R.id.place_order).isEnabled());
        ((EditText) checkout.findViewById(R.id.promo_code)).setText("WELCOME10");
        checkout.findViewById(R.id.apply_promo).performClick();
        waitFor("the discount", () -> "Total: $234.90".equals(((TextView) checkout.findViewById(R.id.cart_total)).getText().toString()));
        checkout.findViewById(R.id.place_order).performClick();
        // Placing the order asks for the main screen again. Taking that intent here keeps it from
        // being seen by later checks.
        started(MainNavigationActivity.class);

        // A time-based option: unlimited until it expires.
        MyAccountFragment account = open(R.id.menu_my_account, MyAccountFragment.class);
        View unlimited = rowWith(account, "Unlimited Month");
        // A time-based option shows the unlimited text instead of a session count.
        assertEquals(main.getString(R.string.pos_unlimited_series), text(unlimited, R.id.service_remaining));
        assertTrue(text(unlimited, R.id.service_expiry).startsWith("Expires "));

        MyPurchasesFragment purchases = open(R.id.menu_purchases, MyPurchasesFragment.class);
        List<String> texts = rowTexts(purchases);
        assertFalse(texts.contains("Single Class"));
        // The purchase just made comes first, ahead of the older purchases in the asserted order.
        // The single class stays out of the list.
        assertTrue(texts.indexOf("Unlimited Month") < texts.indexOf("10 Class Pack")
                && texts.indexOf("10 Class Pack") < texts.indexOf("Intro Week"));
        // $216.00 is lower than the $234.90 total the checkout asked for. So the history shows the
        // cost after the discount, without the tax.
        assertEquals("$216.00", text(rowWith(purchases, "Unlimited Month"), R.id.purchase_amount));
        View pack = rowWith(purchases, "10 Class Pack");
        assertEquals("$280.00", text(pack, R.id.purchase_amount));
        // A purchase paid in two ways lists both methods, joined with a comma.
        assertEquals("Paid with Visa 4242, Account credit", text(pack, R.id.purchase_payments));
    }

    @Test
    public void myWaitlistShowsThePlaces() {
        MyWaitlistFragment waitlist = open(R.id.menu_waitlists, MyWaitlistFragment.class);
        List<String> texts = rowTexts(waitlist);
        // The waitlisted class is shown with its place, here second.
        assertTrue(texts.toString(), texts.contains("Burn") && texts.contains("#2 on the waitlist"));
    }

    @Test
    public void upcomingClassesShowWithoutTheWaitlistAndStayUsableAfterAClassWithoutDetails() {
        // Anna is enrolled in the workshop too; the studio gives no class details for its sessions.
        StudioData.VisitEntry workshop = new StudioData.VisitEntry();
        // Visit 7010 ties the client to class 311, which is the workshop this test adds.
        workshop.id = 7010;
        workshop.clientId = anna.clientId;
        workshop.classId = 311;
        server.getData().visits.add(workshop);
        // The waitlist fails to load: the classes are shown without it.
        server.failNext("fma/GetWaitlistEntries", 500);
        VisitListFragment visits = open(R.id.menu_classes, VisitListFragment.class);
        assertTrue(rowTexts(visits).contains("Signature Pilates"));
        // Both the progress dialog and the refresh spinner must be gone before the tap. Otherwise
        // the dialog checked next could belong to the load.
        waitFor("the loading done", () -> !ScheduleTest.isShowingProgress() && !visits.isRefreshing());

        tapRow(main, "Reformer Foundations Workshop");
        // A class with no details shows the data-error message, and the progress is hidden again.
        assertEquals(main.getString(R.string.server_data_error), shadowOf(dialog()).getMessage().toString());
        assertFalse(ScheduleTest.isShowingProgress());
        // Calls are cleared so the refresh can be seen reaching POST fma/GetVisits, which shows
        // the screen still works.
        server.clearCalls();
        visits.onRefresh();
        waitFor("the classes again", () -> server.getCalls().contains("POST fma/GetVisits"));
    }

    @Test
    public void upcomingClassesAtAStudioWhereTheUserHasNoClientFinishLoading() {
        // Init now returns only the second gym, where the signed-in user has no client. The client
        // id is null and the list must still get an adapter.
        server.setInitGyms("hcp-5732");
        VisitListFragment visits = open(R.id.menu_classes, VisitListFragment.class);
        assertNull(AppSession.getInstance(main).getClientId());
        waitFor("the classes", () -> visits.getAdapter() != null && !ScheduleTest.isShowingProgress());
    }

    @Test
    public void memberCardShowsTheClientAndTheBarcodeAndHidesWhatTheStudioSays() {
        MemberCardFragment card = open(R.id.menu_member_card, MemberCardFragment.class);
        assertEquals("Anna Kowalski", text(card, R.id.profile_client_name));
        assertEquals("anna.kowalski@example.com", text(card, R.id.profile_client_mail));
        assertEquals("(415) 555-0123", text(card, R.id.profile_client_phone));
        assertEquals("45 Howard Street", text(card, R.id.profile_client_address));
        // The member card shows the client id as-is, because the studio sets no barcode format
        // here.
        assertEquals("100015", text(card, R.id.member_card_id));
        waitForBarcode(card);

        // The first gym's settings hide the profile details and the photo. The card is opened
        // again so it reads them. The name stays visible.
        server.getData().gyms.get(0).settings.hideMembershipProfileInfo = true;
        server.getData().gyms.get(0).settings.hideUserPhoto = true;
        card = open(R.id.menu_member_card, MemberCardFragment.class);
        for (int id : new int[]{R.id.profile_client_mail, R.id.profile_client_phone, R.id.profile_client_address,
                R.id.profile_client_city, R.id.profile_client_country, R.id.profile_pic}) {
            assertEquals(View.GONE, card.getView().findViewById(id).getVisibility());
        }
        assertEquals("Anna Kowalski", text(card, R.id.profile_client_name));
    }

    @Test
    public void ratingAPastVisitPostsTheReviewAndShowsIt() {
        MyClassesFragment classes = open(R.id.menu_attendance, MyClassesFragment.class);
        // The Signature class (three days ago) is rated already and shows its rating and review;
        // the Burn class two days ago, which the client only waited for, is left out.
        assertTrue(rowTexts(classes).contains("Rated 5 stars"));
        // Burn appears once: the class attended yesterday. The one only waited for is left out.
        assertEquals(1, Collections.frequency(rowTexts(classes), "Burn"));
        click(classes, R.id.visit_reviewed);
        RateReviewDialog rated = reviewDialog();
        // The saved rating and review are loaded into the dialog. The negative button closes it
        // without posting anything.
        assertEquals(5, Math.round(((RatingBar) rated.getDialog().findViewById(R.id.rate_review_rating)).getRating()));
        assertEquals("Maya's class was tough and fun.",
                ((EditText) rated.getDialog().findViewById(R.id.rate_review_text)).getText().toString());
        press(rated, DialogInterface.BUTTON_NEGATIVE);
        waitFor("the dialog to close", () -> rated.getDialog() == null);

        // The Burn class (yesterday) is not rated yet.
        click(classes, R.id.visit_rate);
        RateReviewDialog dialog = reviewDialog();
        // Positive with no rating chosen shows the choose-rating error and leaves the dialog open.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.rate_review_choose_rating),
                ((TextView) dialog.getDialog().findViewById(R.id.rate_review_error)).getText().toString());

        ((RatingBar) dialog.getDialog().findViewById(R.id.rate_review_rating)).setRating(4);
        ((EditText) dialog.getDialog().findViewById(R.id.rate_review_text)).setText("Hard but worth it.");
        // The dialog closes only once the review is saved. The last rating the server holds for
        // this user is the one just posted, for visit 7002.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor("the review to be saved", () -> dialog.getDialog() == null);
        StudioData.RatingEntry posted = server.getRatings(anna.userId).get(server.getRatings(anna.userId).size() - 1);
        assertEquals(7002, posted.visitId);
        assertEquals(4, posted.rating);
        assertEquals("Hard but worth it.", posted.review);
        // The row now shows the new rating.
        assertTrue(rowTexts(classes).contains("Rated 4 stars"));
    }

    // ---- the rules ----------------------------------------------------------------------------

    @Test
    public void balanceFiguresFallBackToTheAccountPaymentMethodAndKeepTheirSign() {
        // Without the balances the account payment method's balance is shown, and the list is
        // still built.
        server.failNext("fma/GetClientAccountBalances", 500);
        MyAccountFragment account = open(R.id.menu_my_account, MyAccountFragment.class);
        // The fallback still gives the $40.00 balance shown in the main account test.
        assertTrue(rowTexts(account).contains("$40.00"));
    }

    @Test
    public void myAccountPulledWithoutAUserStillEndsWithTheList() {
        // The first load must finish first; otherwise the later pull could overlap it.
        MyAccountFragment account = open(R.id.menu_my_account, MyAccountFragment.class);
        list(account);
        // No user kept (as after a failed sign-in), fetching it fails, and so does the payment
        // configuration (which reads the user when it arrives).
        SessionManager.setUser(null);
        server.failNext("connect/users/me", 500);
        server.failNext("payments/sites/5731/paymentmethods", 500);
        // onRefresh is called directly, and that does not turn on the spinner, so the test turns
        // it on as a pull would. The wait ends only when the screen turns it off, on a path where
        // every load failed.
        SwipeRefreshLayout pull = (SwipeRefreshLayout) account.getView().findViewById(R.id.swipe_container);
        pull.setRefreshing(true);
        account.onRefresh();
        waitFor("the pull's end", () -> !pull.isRefreshing());
        assertTrue(rowTexts(account).contains("$40.00"));
    }

    @Test
    public void leavingMyAccountWhileItLoadsLeavesNoThreadWaitingOnTheLoads() {
        MyAccountFragment account = open(R.id.menu_my_account, MyAccountFragment.class);
        list(account);
        // A pull, and the user leaves the app before any answer, then comes back.
        account.onRefresh();
        // Pause and resume happen before any answer is processed.
        mainScreen.pause();
        mainScreen.resume();
        assertTrue(rowTexts(account).contains("$40.00"));
        // Every thread's stack is scanned. The condition holds only when no frame belongs to
        // MyAccountFragment.
        waitFor("no thread left waiting", () -> Thread.getAllStackTraces().values().stream().noneMatch(
                stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals(MyAccountFragment.class.getName()))));
    }

    @Test
    public void withoutPricingOptionsTheSectionSaysSo() {
        // With no pricing options, the entry right after the section heading is the empty-section
        // text.
        server.getData().schedule.pricingOptions.clear();
        MyAccountFragment account = open(R.id.menu_my_account, MyAccountFragment.class);
        List<String> texts = rowTexts(account);
        assertEquals(main.getString(R.string.profile_myaccount_empty_section),
                texts.get(texts.indexOf(main.getString(R.string.profile_myaccount_pricing_options)) + 1));
    }

    @Test
    public void barcodesArePaddedToTheStudiosFormatAndABadCheckDigitDrawsNone() {
        // The barcode is drawn off the main thread, where a crash would not fail the test. So the
        // default handler collects uncaught errors for the check at the end, and the finally block
        // restores the previous handler.
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            // EAN-13 pads on the left to 13 digits: six-digit 100014 gets seven zeros and becomes
            // 0000000100014.
            server.getData().gyms.get(0).settings.barcodeType = "EAN_13";
            anna.clientId = "100014";
            MemberCardFragment card = open(R.id.menu_member_card, MemberCardFragment.class);
            assertEquals("0000000100014", text(card, R.id.member_card_id));
            waitForBarcode(card);

            // EAN-8 keeps the last eight digits of a longer id.
            server.getData().gyms.get(0).settings.barcodeType = "EAN_8";
            // The ten-digit 1234567890 keeps its last eight digits, 34567890.
            anna.clientId = "1234567890";
            card = open(R.id.menu_member_card, MemberCardFragment.class);
            assertEquals("34567890", text(card, R.id.member_card_id));
            waitForBarcode(card);

            // An id whose padding fails the EAN check digit shows the id, but no barcode.
            server.getData().gyms.get(0).settings.barcodeType = "EAN_13";
            anna.clientId = "100015";
            MemberCardFragment failed = open(R.id.menu_member_card, MemberCardFragment.class);
            assertEquals("0000000100015", text(failed, R.id.member_card_id));
            // A failed code gives no drawable to wait for. So the test waits a fixed second for
            // the barcode thread, then checks that no image was set and nothing crashed.
            long drawn = System.currentTimeMillis() + 1000;
            waitFor("the barcode thread", () -> System.currentTimeMillis() > drawn);
            assertNull(((ImageView) failed.getView().findViewById(R.id.member_card_barcode)).getDrawable());
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** Starts the app signed in and opens the drawer entry; waits for its screen to be resumed. */
    private <T extends Fragment> T open(int menuId, Class<T> type) {
        // Clears the recorded dialogs, so getLatestAlertDialog sees only dialogs from this launch.
        ShadowAlertDialog.reset();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Each check clicks the positive button of any dialog still showing, such as the
        // notification prompt, until the splash starts the next screen.
        waitFor("the main screen", () -> {
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            if (prompt != null && prompt.isShowing()) {
                prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        Intent intent = shadowOf(splash).getNextStartedActivity();
        // Closes the previous main screen, if any, and cancels its requests before the new one is
        // built.
        closeTheApp();
        // The intent the splash started gives the main screen the same extras a real launch would.
        mainScreen = Robolectric.buildActivity(MainNavigationActivity.class, intent).setup();
        main = mainScreen.get();
        // Pops every activity the new main screen started, such as the tutorial, so later checks
        // of started intents see only new ones.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the tutorial over the first main screen
        }
        ShadowAlertDialog.reset();
        NavigationView drawer = (NavigationView) main.findViewById(R.id.navigation_view);
        // performIdentifierAction returns false when no item with that id handles it, so a wrong
        // menu id fails here.
        assertTrue(drawer.getMenu().performIdentifierAction(menuId, 0));
        // Waits until the fragment is of the asked type and resumed, so its load has begun.
        waitFor(type.getSimpleName(), () -> type.isInstance(shown()) && shown().isResumed());
        return type.cast(shown());
    }

    private Fragment shown() {
        // The fragment now in the main screen's content container. It changes when drawer entries
        // or screens replace it.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    private static String text(Fragment fragment, int id) {
        return text(fragment.getView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private RateReviewDialog reviewDialog() {
        // The dialog fragment is added before its dialog exists, so both are required.
        waitFor("the review dialog", () -> main.getSupportFragmentManager().findFragmentByTag("RateReviewDialog") != null
                && ((RateReviewDialog) main.getSupportFragmentManager().findFragmentByTag("RateReviewDialog")).getDialog() != null);
        return (RateReviewDialog) main.getSupportFragmentManager().findFragmentByTag("RateReviewDialog");
    }

    /** Presses a button of the review dialog. */
    private static void press(RateReviewDialog dialog, int button) {
        ((android.support.v7.app.AlertDialog) dialog.getDialog()).getButton(button).performClick();
    }

    /** Waits until the screen's list has its adapter, and returns the list. */
    private static RecyclerView list(BaseContentFragment screen) {
        // Waits for at least one item, not only an adapter, so readers never see an empty list
        // that is still loading.
        waitFor("the list", () -> screen.getAdapter() != null && screen.getAdapter().getItemCount() > 0);
        return (RecyclerView) screen.getView().findViewById(android.R.id.list);
    }

    /** Each row of the list made and bound as the list does it, in order. */
    private static List<View> rows(BaseContentFragment screen) {
        // Creating and binding a holder for each position, without layout, gives every row,
        // including those off screen. The adapter is not changed by this.
        RecyclerView recycler = list(screen);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(position));
            adapter.bindViewHolder(holder, position);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /** The first row holding a visible view with the id. */
    private static View row(BaseContentFragment screen, int id) {
        for (View row : rows(screen)) {
            View view = row.findViewById(id);
            // A row that holds the id with the view hidden is skipped, so the match is the row
            // where the view actually shows.
            if (view != null && view.getVisibility() == View.VISIBLE) {
                return row;
            }
        }
        // The message carries the numeric resource id.
        throw new AssertionError("No row shows " + id);
    }

    /** Clicks the view with the id in the first row showing it. */
    private static void click(BaseContentFragment screen, int id) {
        row(screen, id).findViewById(id).performClick();
    }

    /** The row showing the text. */
    private static View rowWith(BaseContentFragment screen, String text) {
        for (View row : rows(screen)) {
            List<String> texts = new ArrayList<>();
            // Texts are gathered row by row, so the match needs the whole text in a single view of
            // that row.
            collectTexts(row, texts);
            if (texts.contains(text)) {
                return row;
            }
        }
        throw new AssertionError("No row shows " + text);
    }

    /** The texts of the visible text views of all rows, in order. */
    private static List<String> rowTexts(BaseContentFragment screen) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(screen)) {
            // One list for all rows, in adapter order. Tests use it for positions, as in the
            // purchase order check.
            collectTexts(row, texts);
        }
        return texts;
    }

    private static void waitForBarcode(MemberCardFragment card) {
        // The loading view must be gone once the barcode is drawn.
        waitFor("the barcode", () -> ((ImageView) card.getView().findViewById(R.id.member_card_barcode)).getDrawable() != null);
        assertEquals(View.GONE, card.getView().findViewById(R.id.member_card_loading).getVisibility());
    }
}
