/*
 * Checks two things the main screen shows before its normal content, each against a fresh server
 * state. The first test marks the account unverified and signs in. It opens the classes entry from
 * the drawer and expects the verify-email fragment, whose resend button calls the server and shows
 * a reply dialog. The second test clears the stored tutorial flag, opens the main screen, closes
 * the tutorial it starts, then builds a second main screen and checks that no tutorial intent is
 * among what that screen starts.
 */
package com.weldaza.fma.views;

import static com.weldaza.fma.AppTestSupport.dialog;
import static com.weldaza.fma.AppTestSupport.freshServer;
import static com.weldaza.fma.AppTestSupport.signIn;
import static com.weldaza.fma.AppTestSupport.waitFor;
import static com.weldaza.fma.SignInScreens.nextStarted;
import static com.weldaza.fma.SignInScreens.openDrawerEntry;
import static com.weldaza.fma.SignInScreens.openMainScreen;
import static com.weldaza.fma.SignInScreens.startToMainScreen;
import static com.weldaza.fma.SignInScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.weldaza.fma.PlayServicesPresent;
import com.weldaza.fma.views.schedule.VerifyEmailFragment;
import com.weldaza.hardcorepilates.R;
import com.weldaza.stubserver.StudioState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * What the main screen puts in front of its content: the verify-email gate of an unverified user,
 * and the tutorial overlay of a first start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class MainScreenGatesTest {

    /**
     * Server state for the current test, replaced in setUp.
     */
    private StudioState server;

    @Before
    public void setUp() {
        server = freshServer();
    }

    @Test
    public void unverifiedUserResendsTheActivation() {
        // Set before signIn, so the signed-in session sees an unverified account.
        server.findAccount("anna.kowalski@example.com").verified = false;
        signIn();
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class, startToMainScreen()).setup().get();
        // The gate appears when a drawer entry is opened.
        openDrawerEntry(main, R.id.menu_classes);
        waitFor("the verify-email gate", () -> shown(main) instanceof VerifyEmailFragment);

        // Resend updates the account's studio link on the server and sends the verification mail;
        // the server records both.
        main.findViewById(R.id.resend_activation).performClick();
        // The account's link to the studio is brought up to date; the reply names the address.
        assertEquals("anna.kowalski@example.com", shadowOf(dialog()).getMessage());
        assertTrue(server.getCalls().contains("PUT connect/users/me/sites"));
        assertTrue(server.getSentMails().contains("verify-email:anna.kowalski@example.com"));
    }

    @Test
    public void tutorialIsShownOnceAndRemembered() {
        // A first start: the overlay has not been seen (see AppTestSupport.freshServer).
        RuntimeEnvironment.getApplication().getSharedPreferences("FMAPref", Context.MODE_PRIVATE).edit()
                .remove("Application.TUTORIAL_SEEN").commit();
        // With the flag removed, opening the main screen starts TutorialActivity.
        MainNavigationActivity main = openMainScreen();
        Intent tutorialIntent = nextStarted(main);
        assertEquals(TutorialActivity.class.getName(), tutorialIntent.getComponent().getClassName());
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent).setup().get();
        // A tap anywhere on the overlay closes the tutorial.
        tutorial.findViewById(R.id.tutorial_view).performClick();
        assertTrue(tutorial.isFinishing());

        // Each getNextStartedActivity call removes one intent; this empty loop drains what the
        // first main screen started before the second is built.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // whatever else the first main screen started
        }
        MainNavigationActivity again = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
        // Every intent the second main screen starts is checked, so a tutorial started at any
        // position fails the test.
        for (Intent started = shadowOf(again).getNextStartedActivity(); started != null;
             started = shadowOf(again).getNextStartedActivity()) {
            assertNotEquals(TutorialActivity.class.getName(), started.getComponent().getClassName());
        }
    }
}
