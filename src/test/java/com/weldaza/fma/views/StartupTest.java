/*
 * Drives SplashActivity under Robolectric against a fresh StudioState from freshServer, and checks
 * where each startup path ends. Each test sets up the server first. Then launch() builds the
 * splash with a launcher intent, dialogs are answered through AppTestSupport.dialog(), and
 * waitForNextActivity takes the intent of the screen the splash started. Results are read from
 * that intent, from the calls the server recorded, from shared preferences and from AppSession.
 * Once a launch has stored the notification flag, later launches in the same test skip the prompt,
 * so they go straight to the next dialog or screen.
 */
package com.weldaza.fma.views;

import static com.weldaza.fma.AppTestSupport.dialog;
import static com.weldaza.fma.AppTestSupport.freshServer;
import static com.weldaza.fma.AppTestSupport.newestDialog;
import static com.weldaza.fma.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.galrelor.data.session.SessionManager;
import com.weldaza.fma.AppTestSupport;
import com.weldaza.fma.PlayServicesPresent;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.stubserver.StudioState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class StartupTest {

    /**
     * Replaced in setUp by freshServer() before every test. Tests change its version, gym and
     * failure settings, and they read the calls it has recorded.
     */
    private StudioState server;

    @Before
    public void setUp() {
        server = freshServer();
    }

    /**
     * Builds the splash with the MAIN/LAUNCHER intent that a home-screen tap sends. setup() takes
     * it through create, start and resume before it is returned.
     */
    private SplashActivity launch() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return controller.setup().get();
    }

    /**
     * Waits until the splash has started some activity, then pops that intent with
     * getNextStartedActivity, so a later peek sees only newer starts.
     */
    private Intent waitForNextActivity(SplashActivity splash) {
        waitFor("the next screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstLaunchAsksForNotificationsOnceThenOpensTheMainScreen() {
        // On a first launch the first dialog is the notification prompt. Its positive button lets
        // startup go on.
        SplashActivity splash = launch();
        AlertDialog prompt = dialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent main = waitForNextActivity(splash);
        assertEquals(MainNavigationActivity.class.getName(), main.getComponent().getClassName());
        // With no EXTRA_FRAGMENT in the intent, the main screen opens on its default content.
        assertNull(main.getStringExtra(ActivityNavigator.EXTRA_FRAGMENT));
        assertTrue(server.getCalls().contains("POST fma/GetGymInfo"));
        // The prompt stores this flag under FMAPref, and the flag is what stops the prompt on the
        // next launch.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("FMAPref", Context.MODE_PRIVATE)
                .getBoolean("SplashActivity.FIRST_TIME_NOTIFICATION_PERMISSION", false));

        // A second launch reads the stored flag, so it moves on without any dialog, and
        // newestDialog() returns null.
        SplashActivity again = launch();
        waitForNextActivity(again);
        assertNull(newestDialog());
    }

    private void answerPrompt() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void versionCheckBranches() {
        // A deprecated version only offers an update. The negative button dismisses it and startup
        // still reaches the main screen.
        server.setVersionStatus("v4.2.7", "deprecated");
        SplashActivity splash = launch();
        answerPrompt();
        AlertDialog deprecated = dialog();
        assertEquals(splash.getString(com.weldaza.hardcorepilates.R.string.update_available_title),
                shadowOf(deprecated).getTitle().toString());
        deprecated.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(MainNavigationActivity.class.getName(), waitForNextActivity(splash).getComponent().getClassName());

        // No answerPrompt here: the first launch already stored the flag, so the first dialog is
        // the required-update one. Calls are cleared first so the check after the positive button
        // proves POST fma/Init was not sent on this launch.
        server.setVersionStatus("v4.2.7", "obsolete");
        server.clearCalls();
        SplashActivity obsolete = launch();
        AlertDialog update = dialog();
        assertEquals(splash.getString(com.weldaza.hardcorepilates.R.string.update_required_title),
                shadowOf(update).getTitle().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the screen to close", () -> obsolete.isFinishing());
        assertTrue(!server.getCalls().contains("POST fma/Init"));

        // A current version, but the API user is turned off. The splash shows a dialog, finishes
        // after its positive button, and starts no activity.
        server.setVersionStatus("v4.2.7", "current");
        server.setApiUserEnabled(false);
        SplashActivity disabled = launch();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the screen to close", () -> disabled.isFinishing());
        assertNull(shadowOf(disabled).getNextStartedActivity());
    }

    @Test
    public void appInitBranchesOnTheNumberOfGyms() {
        // Init returns two gyms, so the location picker opens. No gym is chosen yet, and both gyms
        // are kept in AppSession.
        server.setInitGyms("hcp-5731", "hcp-5732");
        SplashActivity many = launch();
        answerPrompt();
        assertEquals("com.weldaza.fma.views.InitLocationActivity", waitForNextActivity(many).getComponent().getClassName());
        assertNull(AppSession.getInstance(many).getGymId());
        assertEquals(2, AppSession.getInstance(many).getGyms().size());

        // Init returns no gyms. Startup shows a dialog and the splash finishes after its positive
        // button.
        server.setInitGyms();
        SplashActivity none = launch();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the screen to close", () -> none.isFinishing());
    }

    @Test
    public void failingServerEndsInTheErrorDialog() {
        // Only the next CheckUser call answers 500. Startup shows the generic error message, and
        // that dialog's button finishes the splash.
        server.failNext("fma/CheckUser", 500);
        SplashActivity splash = launch();
        answerPrompt();
        AlertDialog error = dialog();
        assertEquals(splash.getString(com.weldaza.hardcorepilates.R.string.generic_error_message),
                shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the screen to close", () -> splash.isFinishing());
    }

    @Test
    public void storedSignInIsRestored() {
        // signIn() returns the signed-in user. Its id is kept so it can be compared with the user
        // restored at launch.
        int userId = AppTestSupport.signIn().getId();
        // A new process: only what the sign-in stored is left.
        AppTestSupport.clearStatic(SessionManager.class, "token");
        AppTestSupport.clearStatic(SessionManager.class, "user");
        SplashActivity splash = launch();
        answerPrompt();
        waitForNextActivity(splash);
        // The user and token are rebuilt from what sign-in stored. The client list is fetched
        // again, so AppSession has a client.
        assertTrue(SessionManager.isUserLoggedIn());
        assertEquals(userId, SessionManager.getUser().getId());
        assertTrue(AppSession.getInstance(splash).hasClient());
        assertTrue(server.getCalls().contains("POST fma/GetClients"));
    }
}
