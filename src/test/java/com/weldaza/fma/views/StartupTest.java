package com.weldaza.fma.views;

import static com.weldaza.fma.AppTestSupport.freshServer;
import static com.weldaza.fma.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.weldaza.fma.PlayServicesPresent;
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
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class StartupTest {

    private StudioState server;

    @Before
    public void setUp() {
        server = freshServer();
    }

    private SplashActivity launch() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return controller.setup().get();
    }

    private Intent waitForNextActivity(SplashActivity splash) {
        waitFor("the next screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    private AlertDialog waitForDialog() {
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void firstLaunchAsksForNotificationsOnceThenOpensTheMainScreen() {
        SplashActivity splash = launch();
        AlertDialog prompt = waitForDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent main = waitForNextActivity(splash);
        assertEquals(MainNavigationActivity.class.getName(), main.getComponent().getClassName());
        assertNull(main.getStringExtra(ActivityNavigator.EXTRA_FRAGMENT));
        assertTrue(server.getCalls().contains("POST fma/GetGymInfo"));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("FMAPref", Context.MODE_PRIVATE)
                .getBoolean("SplashActivity.FIRST_TIME_NOTIFICATION_PERMISSION", false));

        ShadowAlertDialog.reset();
        SplashActivity again = launch();
        assertNotNull(waitForNextActivity(again));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
