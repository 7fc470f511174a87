package com.weldaza.fma;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galrelor.data.api.request.ApiRequestManager;
import com.galrelor.data.api.request.ClientDataService;
import com.galrelor.data.session.SessionManager;
import com.galrelor.domain.User;
import com.weldaza.fma.session.AppSession;
import com.weldaza.stubdevice.DeviceCalendar;
import com.weldaza.stubdevice.DeviceGeofencing;
import com.weldaza.stubserver.StudioServer;
import com.weldaza.stubserver.StudioState;

import org.robolectric.shadows.ShadowDialog;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: one stand-in server for the whole run (the app reads its address once), fresh
 * server and app state for each test, and a bounded wait that runs the main looper while requests
 * are in flight.
 */
public final class AppTestSupport {

    private static StudioServer server;

    private AppTestSupport() {
    }

    /**
     * The stand-in server, seeded afresh from its data file; the app's session and caches are
     * cleared too, and the device's calendar and geofences are fresh.
     */
    public static synchronized StudioState freshServer() {
        if (server == null) {
            server = StudioServer.start();
        }
        // Robolectric may run test classes in more than one sandbox, each with its own server:
        // the setting names the one of the running test.
        System.setProperty("studio.server.url", server.getUrl());
        StudioState state = server.reset();
        // Answers still on the way to an earlier test's screens are not delivered.
        ApiRequestManager.getInstance().getRequestQueue().cancelAll(request -> true);
        clearStatic(SessionManager.class, "token");
        clearStatic(SessionManager.class, "user");
        clearStatic(SessionManager.class, "logoutCallback");
        clearStatic(AppSession.class, "instance");
        clearStatic(ClientDataService.class, "instance");
        // The main screen's one-time tutorial overlay counts as seen; a test of it clears this.
        ((Application) RuntimeEnvironment.getApplication()).setTutorialSeen();
        DeviceCalendar.install();
        DeviceGeofencing.reset();
        return state;
    }

    /**
     * Signs the seeded client in through the token service and stores the user, as a sign-in does.
     */
    public static User signIn() {
        boolean[] done = new boolean[1];
        SessionManager.login("anna.kowalski@example.com", "Pilates!2024",
                token -> ApiRequestManager.getInstance().getUserApiService().fetchUser(user -> {
                    SessionManager.setUser(user);
                    done[0] = true;
                }, error -> fail("user: " + error)),
                error -> fail("sign-in: " + error));
        waitFor("the sign-in", () -> done[0]);
        return SessionManager.getUser();
    }

    public static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper (and its clock, for animations and delays) until the condition holds,
     * for at most ten seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Dialogs dialog() has returned already. */
    private static final Set<Dialog> SEEN = new HashSet<>();

    /**
     * The newest showing alert dialog (not a progress dialog) that dialog() has not returned
     * before, once there is one.
     */
    public static AlertDialog dialog() {
        waitFor("a dialog", () -> newestDialog() != null);
        AlertDialog newest = newestDialog();
        SEEN.add(newest);
        return newest;
    }

    /** The newest showing alert dialog (not a progress dialog) not returned by dialog(), or null. */
    public static AlertDialog newestDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog candidate = shown.get(i);
            if (candidate instanceof AlertDialog && !(candidate instanceof ProgressDialog) && candidate.isShowing()
                    && !SEEN.contains(candidate)) {
                return (AlertDialog) candidate;
            }
        }
        return null;
    }

    /** The texts of the visible text views (not edit fields) in and below the view, in order. */
    public static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && !(view instanceof EditText)) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The texts of the rows of the screen's list, once one of them shows the text. */
    public static List<String> rowsOnceShown(Activity activity, String text) {
        waitFor("a row \"" + text + "\"", () -> rowTexts(activity).contains(text));
        return rowTexts(activity);
    }

    private static List<String> rowTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = (RecyclerView) activity.findViewById(android.R.id.list);
        if (list != null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                collectTexts(list.getChildAt(i), texts);
            }
        }
        return texts;
    }

    /** Taps the row of the screen's list that shows the text. */
    public static void tapRow(Activity activity, String text) {
        rowsOnceShown(activity, text);
        RecyclerView list = (RecyclerView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            if (texts.contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
    }

    /** The next screen of the kind started (the app's queue of started screens is read up to it). */
    public static Intent started(Class<?> type) {
        Intent[] found = new Intent[1];
        waitFor("the " + type.getSimpleName(), () -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
