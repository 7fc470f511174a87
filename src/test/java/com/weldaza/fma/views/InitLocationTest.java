package com.weldaza.fma.views;

import static com.weldaza.fma.AppTestSupport.freshServer;
import static com.weldaza.fma.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.weldaza.fma.PlayServicesPresent;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.views.schedule.ScheduleFragment;
import com.weldaza.hardcorepilates.R;
import com.weldaza.stubserver.StudioState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/**
 * The initial-location screen the start-up opens when the app offers several gyms: the schedule
 * while gyms are stored, the start-up screen again when none are.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class InitLocationTest {

    @Test
    public void showsTheScheduleWithStoredGymsAndStartsOverWithout() {
        StudioState server = freshServer();
        server.setInitGyms("hcp-5731", "hcp-5732");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the next screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();

        InitLocationActivity screen = Robolectric.buildActivity(InitLocationActivity.class, next).setup().get();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof ScheduleFragment);
        assertFalse(screen.isFinishing());

        AppSession.getInstance(screen).setGyms(new ArrayList<>());
        InitLocationActivity empty = Robolectric.buildActivity(InitLocationActivity.class).setup().get();
        assertEquals(SplashActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
        assertTrue(empty.isFinishing());
    }
}
