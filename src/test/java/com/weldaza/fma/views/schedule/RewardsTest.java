/*
 * Exercises the rewards screens end to end under Robolectric: each test starts from a freshly
 * reset studio server and a signed-in client, passes through the splash screen into the main
 * screen, and opens rewards from the drawer. The helpers keep test steps short: waitForScreen
 * polls the fragment container until the wanted fragment is resumed, summary also waits for its
 * loaded layout, and row waits for a list row to be laid out. Each test then changes the rewards
 * data held by the server, drives the screens by clicks and typed text, and checks both the
 * dialogs shown and what the rewards data recorded.
 */
package com.weldaza.fma.views.schedule;

import static com.weldaza.fma.AppTestSupport.dialog;
import static com.weldaza.fma.AppTestSupport.freshServer;
import static com.weldaza.fma.AppTestSupport.signIn;
import static com.weldaza.fma.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.weldaza.fma.PlayServicesPresent;
import com.weldaza.fma.model.PKVVoucher;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.SplashActivity;
import com.weldaza.fma.views.pos.adapters.PerkAdapter;
import com.weldaza.fma.views.pos.adapters.VoucherAdapter;
import com.weldaza.hardcorepilates.R;
import com.weldaza.stubserver.RewardsData;
import com.weldaza.stubserver.StudioState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The rewards screens, opened from the main screen's drawer by the signed-in client (a member with
 * 140 points in the seed data), against the stand-in rewards service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class RewardsTest {

    /**
     * The signed-in client's address, used both to look up the member in the rewards data and to
     * check what the screens show.
     */
    private static final String EMAIL = "anna.kowalski@example.com";

    private StudioState server;
    /**
     * The same rewards object the server answers from, so changes made by a test are seen by the
     * app's next request.
     */
    private RewardsData rewards;
    /**
     * Kept beside the activity so a test can pause and resume it through the controller.
     */
    private ActivityController<MainNavigationActivity> mainScreen;
    private MainNavigationActivity main;

    /**
     * Runs before each test, so no test sees another's changes to the server data or sign-in.
     */
    @Before
    public void setUp() {
        server = freshServer();
        rewards = server.getData().rewards;
        signIn();
    }

    /** Starts the app signed in and opens the rewards from the main screen's drawer. */
    private void openRewards() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Launching the splash screen raises a dialog whose positive button must be pressed before
        // the main screen is started.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // The main screen is built from the very intent the splash screen started, so it gets
        // whatever extras the splash put in it.
        mainScreen = Robolectric.buildActivity(MainNavigationActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        main = mainScreen.get();
        NavigationView drawer = (NavigationView) main.findViewById(R.id.navigation_view);
        // performIdentifierAction returns true only when the menu item was handled, so the assert
        // fails if the rewards entry is missing or ignored.
        assertTrue(drawer.getMenu().performIdentifierAction(R.id.menu_rewards, 0));
    }

    /**
     * Whatever fragment currently fills the content container, or null if none does.
     */
    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    private <T extends Fragment> T waitForScreen(Class<T> type) {
        // Both checks are needed because a fragment can be in the container before it is resumed
        // and has a usable view.
        waitFor(type.getSimpleName(), () -> type.isInstance(shown()) && shown().isResumed());
        return type.cast(shown());
    }

    /** Waits for the summary (membership loaded) and returns it. */
    private PerkvilleMainFragment summary() {
        PerkvilleMainFragment summary = waitForScreen(PerkvilleMainFragment.class);
        waitFor("the summary", () -> summary.getView().findViewById(R.id.perkville_main).getVisibility() == View.VISIBLE);
        return summary;
    }

    private String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Header rows have no perk behind them and are recorded as "#header"; the cast means only a
     * PerkAdapter may be passed.
     */
    private static List<String> perkTitles(RecyclerView.Adapter<?> adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Perk perk = ((PerkAdapter) adapter).getItem(i);
            titles.add(perk == null ? "#header" : perk.getTitle());
        }
        return titles;
    }

    private RecyclerView.ViewHolder row(BaseContentFragment list, int position) {
        RecyclerView recycler = (RecyclerView) list.getView().findViewById(android.R.id.list);
        // A row's view holder exists only once the RecyclerView has laid it out, so this polls
        // until it does.
        waitFor("row " + position, () -> recycler.findViewHolderForAdapterPosition(position) != null);
        return recycler.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void clientWhoIsNotAMemberJoinsAndSeesTheSummary() {
        // With no members left, the client is not a member and the app must show the join screen
        // instead of the summary.
        rewards.members.clear();
        openRewards();
        PerkvilleSubscribeFragment join = waitForScreen(PerkvilleSubscribeFragment.class);
        assertEquals(EMAIL, text(join, R.id.email));

        click(join, R.id.send_email);
        // Accepts the confirmation that follows the send before the summary can load.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        PerkvilleMainFragment summary = summary();
        assertEquals("0", text(summary, R.id.pkv_points));
        // A new member has 0 points and the cheapest perk costs 50, so 50 - 0 gives the 50 points
        // still needed.
        assertEquals("50 more points until Smoothie at the front desk", text(summary, R.id.pkv_available_perk));
        assertNotNull(rewards.member(EMAIL));
        assertEquals("Anna", rewards.member(EMAIL).firstName);
    }

    @Test
    public void summaryShowsTheBalanceAndLinksToPerksVouchersAndInvite() {
        openRewards();
        PerkvilleMainFragment summary = summary();
        assertEquals("140", text(summary, R.id.pkv_points));
        assertEquals("Anna Kowalski", text(summary, R.id.pkv_name));
        assertEquals(EMAIL, text(summary, R.id.pkv_email));
        // The cheapest redeemable perk (50) is covered.
        assertEquals(main.getString(R.string.pkv_enough_to_redeem), text(summary, R.id.pkv_available_perk));

        click(summary, R.id.earning);
        waitForScreen(PerkvillePerksFragment.class);
        // Going back from each linked screen returns to the summary, which must reload before the
        // next link is clicked.
        main.onBackPressed();
        click(summary(), R.id.vouchers);
        waitForScreen(PerkvilleVouchersFragment.class);
        main.onBackPressed();
        click(summary(), R.id.refer_friends);
        waitForScreen(PerkvilleInviteFragment.class);
    }

    @Test
    public void perksAreListedAndRedeemingACoveredPerkIssuesAVoucher() {
        openRewards();
        click(summary(), R.id.earning);
        PerkvillePerksFragment perks = waitForScreen(PerkvillePerksFragment.class);
        // Redeem perks cheapest first, then ways to earn richest first; the perk worth nothing is left out.
        assertEquals(List.of("#header", "Smoothie at the front desk", "Free Single Class", "Private Session",
                        "#header", "Refer a Friend", "Write a review", "Attend a class"),
                perkTitles(perks.getAdapter()));

        main.onBackPressed();
        click(summary(), R.id.redeem);
        PerkvilleRedeemFragment redeem = waitForScreen(PerkvilleRedeemFragment.class);
        Button redeemButton = (Button) redeem.getView().findViewById(R.id.pkv_redeem_points);
        // The redeem button stays disabled until a perk row is selected.
        assertFalse(redeemButton.isEnabled());
        // Row 0 is the header and row 1 the smoothie, so row 2 is the Free Single Class perk.
        row(redeem, 2).itemView.performClick();
        assertEquals("Free Single Class", ((PerkAdapter) redeem.getAdapter()).getSelectedPerk().getTitle());
        redeemButton.performClick();

        AlertDialog confirm = dialog();
        assertEquals("Redeem 120 points for Free Single Class? You have 140 points.", message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog created = dialog();
        assertEquals(main.getString(R.string.pkv_voucher_created), message(created));
        created.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitForScreen(PerkvilleVouchersFragment.class);
        // Redeeming takes the 120-point price from the 140-point balance, leaving 140 - 120 = 20.
        assertEquals(20, rewards.member(EMAIL).points);
        assertEquals("Free Single Class", rewards.vouchers.get(rewards.vouchers.size() - 1).title);
        // Back from the vouchers is the summary with the lowered balance.
        main.onBackPressed();
        assertEquals("20", text(summary(), R.id.pkv_points));
    }

    @Test
    public void perksPullCutShortByLeavingTheAppIsSentAgainOnReturn() {
        openRewards();
        click(summary(), R.id.earning);
        PerkvillePerksFragment perks = waitForScreen(PerkvillePerksFragment.class);
        // The perk with id 63 is removed from the service after the list was loaded, so only a
        // reload can drop it from the screen.
        rewards.perks.removeIf(perk -> perk.id == 63);
        SwipeRefreshLayout pull = (SwipeRefreshLayout) perks.getView().findViewById(R.id.swipe_container);
        pull.setRefreshing(true);
        perks.onRefresh();
        // Pausing and resuming while the pull is running interrupts the request; the test expects
        // it to be sent again so the spinner stops and the list reflects the removal.
        mainScreen.pause().resume();
        waitFor("the pull's end", () -> !pull.isRefreshing());
        assertFalse(perkTitles(perks.getAdapter()).contains("Free Single Class"));
    }

    @Test
    public void vouchersAreListedSoonestExpiryFirst() {
        openRewards();
        click(summary(), R.id.vouchers);
        PerkvilleVouchersFragment vouchers = waitForScreen(PerkvilleVouchersFragment.class);
        // The adapter is set only after the vouchers arrive, so rows cannot be read before this.
        waitFor("the vouchers", () -> vouchers.getAdapter() != null);
        // The service lists them as issued: HCP-SMOOTHIE-71 (60 days) before HCP-SMOOTHIE-72 (12 days).
        assertEquals("Code: HCP-SMOOTHIE-72", ((TextView) row(vouchers, 0).itemView.findViewById(R.id.voucher_code)).getText().toString());
        PKVVoucher second = ((VoucherAdapter) vouchers.getAdapter()).getItem(1);
        assertEquals("HCP-SMOOTHIE-71", second.getCode());
        // Exactly the two seeded vouchers are listed, with no header rows.
        assertEquals(2, vouchers.getAdapter().getItemCount());
    }

    @Test
    public void invitingAFriendNeedsTextAndAValidAddress() {
        openRewards();
        click(summary(), R.id.refer_friends);
        PerkvilleInviteFragment invite = waitForScreen(PerkvilleInviteFragment.class);
        assertEquals("Earn 100 points for every friend who joins Hardcore Pilates.", text(invite, R.id.pkv_points_to_earn));
        EditText email = (EditText) invite.getView().findViewById(R.id.invite_email);
        Button send = (Button) invite.getView().findViewById(R.id.send_email);
        // The send button follows only whether the field has text: it is enabled for an incomplete
        // address and disabled again once the field is empty.
        assertFalse(send.isEnabled());
        email.setText("friend@example");
        assertTrue(send.isEnabled());
        email.getText().delete(email.length() - 1, email.length());
        assertTrue(send.isEnabled());
        email.getText().clear();
        assertFalse(send.isEnabled());

        email.setText("friend.example.com");
        // A non-empty text without an at sign is refused with a dialog on send, and no invitation
        // reaches the service.
        send.performClick();
        assertEquals("\"friend.example.com\" is not a valid e-mail address.", message(dialog()));
        assertTrue(rewards.invitations.isEmpty());

        email.setText("friend@example.com");
        send.performClick();
        AlertDialog sent = dialog();
        assertEquals(main.getString(R.string.pkv_invite_success), message(sent));
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing the success dialog leads back to the summary, which is awaited before the
        // recorded invitation is checked.
        summary();
        assertEquals(1, rewards.invitations.size());
        assertEquals("friend@example.com", rewards.invitations.get(0).email);
        assertEquals(EMAIL, rewards.invitations.get(0).from);
    }

    @Test
    public void redeemErrorsShowTheLocalTextForMissingPointsAndTheServiceMessageOtherwise() {
        openRewards();
        click(summary(), R.id.redeem);
        PerkvilleRedeemFragment redeem = waitForScreen(PerkvilleRedeemFragment.class);
        Button redeemButton = (Button) redeem.getView().findViewById(R.id.pkv_redeem_points);

        // Row 3 is the Private Session, whose price is above the client's 140 points, so the app
        // shows its own text for missing points.
        row(redeem, 3).itemView.performClick();
        redeemButton.performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.pkv_voucher_message_not_enough), message(dialog()));

        // The perk went away after the list was loaded.
        rewards.perks.removeIf(perk -> perk.id == 63);
        // Row 2 still shows Free Single Class from the list loaded before the removal, so the
        // service is asked for a perk it no longer has and its message is shown as given.
        row(redeem, 2).itemView.performClick();
        redeemButton.performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("There is no perk 63 to redeem.", message(dialog()));
        // Neither failed redeem changed the balance or added a voucher to the two already seeded.
        assertEquals(140, rewards.member(EMAIL).points);
        assertEquals(2, rewards.vouchers.size());
    }
}
