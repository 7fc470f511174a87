package com.weldaza.fma.views;

import static com.weldaza.fma.AppTestSupport.dialog;
import static com.weldaza.fma.AppTestSupport.freshServer;
import static com.weldaza.fma.AppTestSupport.newestDialog;
import static com.weldaza.fma.AppTestSupport.waitFor;
import static com.weldaza.fma.SignInScreens.nextStarted;
import static com.weldaza.fma.SignInScreens.shown;
import static com.weldaza.fma.SignInScreens.startToMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;

import com.weldaza.fma.PlayServicesPresent;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.views.schedule.ScheduleFragment;
import com.weldaza.stubserver.StudioState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * The gym selection the start-up opens when the app offers several gyms and none is chosen: the
 * stored gyms to choose from while there are any, the start-up screen again when none are.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class InitLocationTest {

    @Test
    public void theChosenGymIsLoadedOnItsScheduleAndKeptWhileNoGymsStartOver() {
        StudioState server = freshServer();
        server.setInitGyms("hcp-5731", "hcp-5732");
        // A first start: the tutorial waits for the main screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("FMAPref", Context.MODE_PRIVATE).edit()
                .remove("Application.TUTORIAL_SEEN").commit();
        InitLocationActivity screen = Robolectric.buildActivity(InitLocationActivity.class, startToMainScreen()).setup().get();
        AlertDialog choice = dialog();
        // The choice shows alone: nothing over it once the answers in flight are in.
        long settled = System.currentTimeMillis() + 1000;
        waitFor("the answers in flight", () -> System.currentTimeMillis() > settled);
        assertNull(newestDialog());
        assertNull(shadowOf(screen).peekNextStartedActivity());
        ListAdapter gyms = choice.getListView().getAdapter();
        assertEquals("Hardcore Pilates Oakland", gyms.getItem(1));
        assertEquals(2, gyms.getCount());
        shadowOf(choice).clickOnItem(1);

        // The start goes on with the chosen gym, as with one gym: its data, then its schedule.
        SplashActivity start = Robolectric.buildActivity(SplashActivity.class, nextStarted(screen)).setup().get();
        Intent mainIntent = nextStarted(start);
        assertEquals(MainNavigationActivity.class.getName(), mainIntent.getComponent().getClassName());
        assertEquals("5732", AppSession.getInstance(start).getGym().getSiteid());
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class, mainIntent).setup().get();
        assertTrue(shown(main) instanceof ScheduleFragment);
        assertEquals(TutorialActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // The next launch keeps the choice.
        SplashActivity next = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainNavigationActivity.class.getName(), nextStarted(next).getComponent().getClassName());
        assertEquals("hcp-5732", AppSession.getInstance(next).getGymId());

        AppSession.getInstance(screen).setGyms(new ArrayList<>());
        InitLocationActivity empty = Robolectric.buildActivity(InitLocationActivity.class).setup().get();
        assertEquals(SplashActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
        assertTrue(empty.isFinishing());
    }
}
