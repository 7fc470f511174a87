package com.weldaza.fma.views;

import static com.weldaza.fma.AppTestSupport.freshServer;
import static com.weldaza.fma.SignInScreens.nextStarted;
import static com.weldaza.fma.SignInScreens.shown;
import static com.weldaza.fma.SignInScreens.startToMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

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
        InitLocationActivity screen = Robolectric.buildActivity(InitLocationActivity.class, startToMainScreen()).setup().get();
        // The schedule behind the choice has no gym to load, so the choice is found by its list.
        AlertDialog choice = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && ((AlertDialog) shown).getListView() != null) {
                choice = (AlertDialog) shown;
            }
        }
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
