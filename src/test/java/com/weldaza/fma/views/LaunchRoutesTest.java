package com.weldaza.fma.views;

import static com.weldaza.fma.AppTestSupport.freshServer;
import static com.weldaza.fma.AppTestSupport.signIn;
import static com.weldaza.fma.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.galrelor.android.util.AuthUtils;
import com.weldaza.fma.PlayServicesPresent;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.fma.util.NotificationRegistrar;
import com.weldaza.fma.views.schedule.MyClassesFragment;
import com.weldaza.fma.views.schedule.NotificationsFragment;
import com.weldaza.fma.views.schedule.ScheduleClassDetailFragment;
import com.weldaza.fma.views.schedule.VisitListFragment;
import com.weldaza.hardcorepilates.R;
import com.weldaza.stubserver.StudioState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Launches that a notification, a check-in alarm or a review request start: the splash routes to
 * the main screen with the screen they name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class LaunchRoutesTest {

    private StudioState server;

    @Before
    public void setUp() {
        server = freshServer();
    }

    /** Launches the splash with the extras, answers the first-launch prompt and opens the main screen it routes to. */
    private MainNavigationActivity launchWith(Intent extras, String expectedFragment) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, extras).setup().get();
        waitFor("the notification prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(expectedFragment, main.getStringExtra(ActivityNavigator.EXTRA_FRAGMENT));
        return Robolectric.buildActivity(MainNavigationActivity.class, main).setup().get();
    }

    private static Fragment shown(MainNavigationActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    @Test
    public void notificationOpensTheInboxAPageAtATime() {
        int userId = signIn().getId();
        server.setMessagesPageSize(2);
        NotificationRegistrar.setHasUnreadMessages(true);
        MainNavigationActivity main = launchWith(new Intent().putExtra("com.weldaza.fma.messaging.EXTRA_MESSAGE", "New class added"),
                NotificationsFragment.class.getName());
        NotificationsFragment inbox = (NotificationsFragment) shown(main);
        int total = server.getMessages(userId).size();
        assertTrue(total > 2);
        // The first page fills the screen, so the list asks for the next pages by itself.
        waitFor("every message", () -> inbox.getListAdapter() != null && inbox.getListAdapter().getCount() == total);
        assertFalse(NotificationRegistrar.hasUnreadMessages());
    }

    @Test
    public void emptyInboxShowsItsEmptyView() {
        MainNavigationActivity main = launchWith(new Intent().putExtra("com.weldaza.fma.messaging.EXTRA_MESSAGE", "Hello"),
                NotificationsFragment.class.getName());
        NotificationsFragment inbox = (NotificationsFragment) shown(main);
        waitFor("the empty answer", () -> inbox.getListAdapter() != null);
        ListView list = inbox.getListView();
        assertEquals(0, inbox.getListAdapter().getCount());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
    }

    @Test
    public void checkInAlarmOpensTheUpcomingVisitsWithItsVisit() {
        signIn();
        Visit visit = AuthUtils.fromJson("{\"id\":7003,\"classID\":303}", Visit.class);
        MainNavigationActivity main = launchWith(new Intent().putExtra("AlarmReceiver.EXTRA_VISIT_CHECK_IN", (android.os.Parcelable) visit),
                VisitListFragment.class.getName());
        // The visit's class is looked up and its details open over the visits.
        waitFor("the class details", () -> shown(main) instanceof ScheduleClassDetailFragment);
        main.onBackPressed();
        waitFor("the visits", () -> shown(main) instanceof VisitListFragment);
    }

    @Test
    public void reviewRequestOpensAttendanceWithTheReviewDialog() {
        int userId = signIn().getId();
        String event = "{\"type\":\"CLASS\",\"eventId\":301,\"userId\":" + userId + ",\"masterLocationId\":1}";
        MainNavigationActivity main = launchWith(new Intent().putExtra("StartAction", "visitReview").putExtra("ReviewEvent", event),
                MyClassesFragment.class.getName());
        assertTrue(shown(main) instanceof MyClassesFragment);
        waitFor("the review dialog", () -> main.getSupportFragmentManager().findFragmentByTag("RateReviewDialog") != null);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("RateReviewDialog"));
    }
}
