/*
 * Checks how the splash screen routes the launches that a message notification, a check-in
 * geofence or a review request start. Each test builds SplashActivity with that launch's intent
 * extras, answers the first-launch dialog and takes the intent the splash starts. It then reads
 * the fragment name in EXTRA_FRAGMENT and builds MainNavigationActivity from the intent to see
 * which fragment it shows and what that fragment loads. Server state is reset before every test.
 * The inbox tests set the server's page size and failures, and the geofence test drives
 * registration and entry through DeviceGeofencing.
 */
package com.weldaza.fma.views;

import static com.weldaza.fma.AppTestSupport.dialog;
import static com.weldaza.fma.AppTestSupport.freshServer;
import static com.weldaza.fma.AppTestSupport.signIn;
import static com.weldaza.fma.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.weldaza.fma.PlayServicesPresent;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.fma.util.NotificationRegistrar;
import com.weldaza.fma.views.schedule.MyClassesFragment;
import com.weldaza.fma.views.schedule.NotificationsFragment;
import com.weldaza.fma.views.schedule.ScheduleClassDetailFragment;
import com.weldaza.fma.views.schedule.VisitListFragment;
import com.weldaza.hardcorepilates.R;
import com.weldaza.stubdevice.DeviceGeofencing;
import com.weldaza.stubserver.StudioState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Set;

/**
 * Launches that a notification, a check-in geofence or a review request start: the splash routes to
 * the main screen with the screen they name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesPresent.class, DeviceGeofencing.class})
public class LaunchRoutesTest {

    // Server state for the current test, replaced in setUp before every test.
    private StudioState server;

    @Before
    public void setUp() {
        // A fresh state per test keeps page sizes, armed failures and recorded calls from one test
        // out of the next.
        server = freshServer();
    }

    /** Launches the splash with the extras, answers the first-launch prompt and opens the main screen it routes to. */
    private MainNavigationActivity launchWith(Intent extras, String expectedFragment) {
        // The route is checked on the intent before the main screen is built from it.
        Intent main = start(extras);
        // Fails early if the splash picked another fragment, so a wrong route is not reported
        // later as a missing view.
        assertEquals(expectedFragment, main.getStringExtra(ActivityNavigator.EXTRA_FRAGMENT));
        return Robolectric.buildActivity(MainNavigationActivity.class, main).setup().get();
    }

    /** Launches the splash with the extras, answers the first-launch prompt and takes the start of the screen it routes to. */
    private static Intent start(Intent extras) {
        // setup() runs create, start and resume, so the splash has already shown its first-launch
        // dialog when it returns.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, extras).setup().get();
        // Only after this answer does the splash go on, so without it no activity would be
        // started.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The splash starts the main screen after answers come back, so polling is needed; peek
        // looks without removing the intent.
        waitFor("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // get removes the intent from the started queue, so a later look sees only what starts
        // after this.
        return shadowOf(splash).getNextStartedActivity();
    }

    // The fragment in the main screen's content container, or null while none is attached.
    private static Fragment shown(MainNavigationActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    @Test
    public void notificationOpensTheInboxAPageAtATime() {
        // The id of the signed-in user is the key the server's messages are read with below.
        int userId = signIn().getId();
        // Two messages a page, so the inbox needs several pages to show all of them.
        server.setMessagesPageSize(2);
        // Set to true first, so the final check shows that opening the inbox cleared the flag.
        NotificationRegistrar.setHasUnreadMessages(true);
        MainNavigationActivity main = launchWith(new Intent().putExtra("com.weldaza.fma.messaging.EXTRA_MESSAGE", "New class added"),
                NotificationsFragment.class.getName());
        NotificationsFragment inbox = (NotificationsFragment) shown(main);
        int total = server.getMessages(userId).size();
        // Guards the test: with more than two messages, seeing them all proves a second page was
        // loaded.
        assertTrue(total > 2);
        // The first page fills the screen, so the list asks for the next pages by itself.
        waitFor("every message", () -> inbox.getListAdapter() != null && inbox.getListAdapter().getCount() == total);
        // Opening the inbox clears the unread flag.
        assertFalse(NotificationRegistrar.hasUnreadMessages());
    }

    @Test
    public void inboxAsksAgainForANextPageThatFailed() throws InterruptedException {
        // A signed-in user is needed for the inbox to have messages to load.
        int userId = signIn().getId();
        // One message a page, so every message after the first comes from a further page call.
        server.setMessagesPageSize(1);
        // start is used here in place of launchWith, so the main screen can be built while the
        // server's lock is held.
        Intent inboxStart = start(new Intent().putExtra("com.weldaza.fma.messaging.EXTRA_MESSAGE", "New class added"));
        // The server answers nothing while the main looper runs here, so no answer is taken in
        // before the first page's call is in; the next call (the second page) fails.
        MainNavigationActivity main;
        // Building the main screen under the server's monitor makes its first message call wait
        // until the lock is released.
        synchronized (server) {
            main = Robolectric.buildActivity(MainNavigationActivity.class, inboxStart).setup().get();
        }
        // Polls until the first page's call is recorded; each round lets the main looper run, then
        // sleeps without the lock so the server thread can answer.
        while (true) {
            synchronized (server) {
                // Once the first call is in, the failure is armed before the lock is let go, so it
                // hits the next call, the second page.
                if (server.getCalls().contains("POST fma/GetAndroidMessages")) {
                    // The next call to the message endpoint gets HTTP 500.
                    server.failNext("fma/GetAndroidMessages", 500);
                    break;
                }
                // Runs the work queued on the main thread, which includes the fragment's first
                // message call.
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(10);
        }
        // The failed second page shows a dialog; its positive button closes it before the list is
        // scrolled.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NotificationsFragment inbox = (NotificationsFragment) shown(main);
        // Scrolled to the last message, the list asks for the next page again.
        inbox.getListView().setSelection(inbox.getListAdapter().getCount() - 1);
        // The full count from the server; reaching it means the failed page was asked for again
        // and loaded.
        int total = server.getMessages(userId).size();
        waitFor("every message", () -> inbox.getListAdapter().getCount() == total);
    }

    @Test
    public void emptyInboxShowsItsEmptyView() {
        // No signIn in this test, so the inbox is expected to load with no messages.
        MainNavigationActivity main = launchWith(new Intent().putExtra("com.weldaza.fma.messaging.EXTRA_MESSAGE", "Hello"),
                NotificationsFragment.class.getName());
        NotificationsFragment inbox = (NotificationsFragment) shown(main);
        // The adapter stays null until the answer arrives, so the checks wait for it.
        waitFor("the empty answer", () -> inbox.getListAdapter() != null);
        ListView list = inbox.getListView();
        assertEquals(0, inbox.getListAdapter().getCount());
        // With zero rows the list shows its empty view.
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
    }

    @Test
    public void startWithCalendarPermissionGeofencesTheBookedClassesAndEnteringOneOpensItsCheckIn() throws Exception {
        signIn();
        // Calendar and fine location permissions let the start register geofences for the booked
        // classes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR, Manifest.permission.ACCESS_FINE_LOCATION);
        // The client is at the studio as the app starts: registering opens no check-in.
        Location studio = new Location("fused");
        // The device is placed at the centre the geofence is expected to have below.
        studio.setLatitude(37.7936);
        studio.setLongitude(-122.3965);
        DeviceGeofencing.setLocation(studio);
        // A plain intent: a normal start with no notification or review extras.
        start(new Intent());
        // Registration happens after the start, so the test polls until DeviceGeofencing has at
        // least one entry.
        waitFor("the geofences", () -> !DeviceGeofencing.registered().isEmpty());
        // Runs what registration queued on the main thread before checking that no check-in screen
        // was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // Tomorrow's Signature Pilates and Stretch & Restore two days on, both at Market Street.
        assertEquals(Set.of("7003", "7004"), DeviceGeofencing.registered().keySet());
        // The geofence text gives its centre, its 150 m radius and, after the "@", its expiry.
        String geofence = DeviceGeofencing.registered().get("7003").toString();
        assertTrue(geofence, geofence.contains("37.793600, -122.396500 150m"));
        // It expires as the class ends.
        long expiry = Long.parseLong(geofence.replaceAll(".*@(\\d+)]", "$1"));
        // End time of class 303, the class that request 7003 is checked to belong to below.
        long classEnd = server.classEnd(server.getData().classes.stream().filter(c -> c.id == 303).findFirst().get()).getTime();
        // The expiry is a duration from registration, so it is compared with time left until the
        // class ends, within one minute.
        assertEquals(classEnd - System.currentTimeMillis(), expiry, 60_000);

        // An entry into geofence 7003 at the studio location should start a check-in.
        DeviceGeofencing.enter("7003", studio);
        waitFor("the check-in", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The check-in goes through SplashActivity and carries the visit as a parcelable extra.
        Intent checkIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), checkIn.getComponent().getClassName());
        Visit visit = checkIn.getParcelableExtra("AlarmReceiver.EXTRA_VISIT_CHECK_IN");
        assertEquals(303, (int) visit.getClassID());

        // The check-in opens the upcoming visits, and the visit's class details over them.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, checkIn).setup().get();
        // The splash started from the check-in routes to the main screen after its answers come
        // back.
        waitFor("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent visits = shadowOf(splash).getNextStartedActivity();
        assertEquals(VisitListFragment.class.getName(), visits.getStringExtra(ActivityNavigator.EXTRA_FRAGMENT));
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class, visits).setup().get();
        // The class details are pushed over the visit list after the list is shown, so the test
        // polls for them.
        waitFor("the class details", () -> shown(main) instanceof ScheduleClassDetailFragment);
        // Back pops the details and returns to the list below them.
        main.onBackPressed();
        waitFor("the visits", () -> shown(main) instanceof VisitListFragment);
    }

    @Test
    public void reviewRequestOpensAttendanceWithTheReviewDialog() {
        int userId = signIn().getId();
        // A review event for class 301, keyed to the signed-in user's id.
        String event = "{\"type\":\"CLASS\",\"eventId\":301,\"userId\":" + userId + ",\"masterLocationId\":1}";
        // StartAction "visitReview" routes to MyClassesFragment, and the ReviewEvent extra carries
        // the event JSON.
        MainNavigationActivity main = launchWith(new Intent().putExtra("StartAction", "visitReview").putExtra("ReviewEvent", event),
                MyClassesFragment.class.getName());
        assertTrue(shown(main) instanceof MyClassesFragment);
        // The review dialog is added by tag once attendance has loaded, so the test polls for it.
        waitFor("the review dialog", () -> main.getSupportFragmentManager().findFragmentByTag("RateReviewDialog") != null);
    }
}
