/*
 * Drives the app end to end through its screens under Robolectric. Tests start from the splash
 * screen, browse and filter the schedule, and open class, enrollment and instructor screens. They
 * book, join and leave waitlists, cancel and enroll, then check the server's records and the
 * device calendar. setUp gives each test a fresh server; openSchedule starts the app and may be
 * called again within a test, ending the previous main screen first, so controller and main always
 * refer to the latest start. The helpers find views, dialogs and fragments and poll with waitFor,
 * since loads and server calls finish asynchronously.
 */
package com.weldaza.fma.views.schedule;

import static com.weldaza.fma.AppTestSupport.dialog;
import static com.weldaza.fma.AppTestSupport.freshServer;
import static com.weldaza.fma.AppTestSupport.newestDialog;
import static com.weldaza.fma.AppTestSupport.signIn;
import static com.weldaza.fma.AppTestSupport.started;
import static com.weldaza.fma.AppTestSupport.tapRow;
import static com.weldaza.fma.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.galrelor.domain.ClassTypeObject;
import com.weldaza.fma.PlayServicesPresent;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.CreateAccountField;
import com.weldaza.fma.util.GeofenceChecker.CalendarPermissions;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.fma.views.POSCheckoutActivity;
import com.weldaza.fma.views.POSServicesActivity;
import com.weldaza.fma.views.SplashActivity;
import com.weldaza.fma.views.dialogs.MultiChoiceDialog;
import com.weldaza.fma.views.layouts.CheckableRelativeLayout;
import com.weldaza.fma.views.widgets.CreateAccountFieldView;
import com.weldaza.fma.views.widgets.calendarview.CalendarView;
import com.weldaza.hardcorepilates.R;
import com.weldaza.stubserver.StudioData;
import com.weldaza.stubserver.StudioState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The class schedule (the main screen's first screen), class details, booking, waitlists,
 * enrollments and instructor profiles, driven as the signed-in client (Anna) against the
 * stand-in server. The seed week has no class today; tomorrow Signature Pilates (Maya, booked);
 * in two days Stretch & Restore (Priya, booked) and Duet Reformer (Maya, a program Anna has no
 * pricing option for); in three days Burn (full, Anna second on its waitlist); in five days
 * Stretch & Restore (bookable); from eight days on a three-morning workshop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class ScheduleTest {

    private StudioState server;
    /**
     * Kept across openSchedule calls so a later start can end the earlier one; tests also use it
     * to rotate, recreate and resume the main screen.
     */
    private ActivityController<MainNavigationActivity> controller;
    private MainNavigationActivity main;

    @Before
    public void setUp() {
        server = freshServer();
    }

    // ---- driving the app -------------------------------------------------------------------------

    /** Starts the app and waits for the schedule, the main screen's first screen. */
    ScheduleFragment openSchedule() {
        if (controller != null) {
            // A new start follows the end of the last one.
            controller.pause().stop().destroy();
        }
        // A new splash screen each start; the main screen is reached through the activity it
        // starts.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The notifications prompt comes on the first start only.
        waitFor("the prompt", () -> newestDialog() != null || shadowOf(splash).peekNextStartedActivity() != null);
        // When the prompt shows it is accepted; otherwise the splash goes straight on to the main
        // screen.
        if (newestDialog() != null) {
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        waitFor("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // The main screen is built from the very intent the splash started, so whatever that
        // intent carries reaches it.
        controller = Robolectric.buildActivity(MainNavigationActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        main = controller.get();
        // The tutorial the main screen starts once is left aside.
        while (shadowOf(main).getNextStartedActivity() != null) {
            continue;
        }
        // Returns only once the schedule fragment is shown and resumed.
        return waitForScreen(ScheduleFragment.class);
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    <T extends Fragment> T waitForScreen(Class<T> type) {
        // Both conditions are needed, since a fragment can sit in the container before it has
        // resumed.
        waitFor(type.getSimpleName(), () -> type.isInstance(shown()) && shown().isResumed());
        return type.cast(shown());
    }

    public static AbstractScheduleFragment<?> list(ScheduleFragment host) {
        // The list is a child fragment of the schedule host; waiting for a resumed child lets this
        // follow a tab change or a recreated host.
        waitFor("the schedule list", () -> host.getChildFragmentManager().findFragmentById(R.id.schedule_content) != null
                && host.getChildFragmentManager().findFragmentById(R.id.schedule_content).isResumed());
        return (AbstractScheduleFragment<?>) host.getChildFragmentManager().findFragmentById(R.id.schedule_content);
    }

    static String message(AlertDialog dialog) {
        // Read through the Robolectric shadow, since AlertDialog has no getter for its message.
        return shadowOf(dialog).getMessage().toString();
    }

    static boolean isShowingProgress() {
        // Any shown ProgressDialog counts, whichever screen opened it; callers take it to mean a
        // request is still running.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof ProgressDialog && shown.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The rows the list shows once the day is loaded: their class names. */
    static List<String> classNames(AbstractScheduleFragment<?> list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) {
            names.add(((TextView) row.findViewById(R.id.class_name)).getText().toString());
        }
        return names;
    }

    private static List<View> rows(AbstractScheduleFragment<?> list) {
        RecyclerView recycler = list.getRecyclerView();
        // Waits until the list has stopped loading, has an adapter and no progress dialog shows,
        // so the rows read belong to the settled day.
        waitFor("the day's classes", () -> !list.isLoading() && recycler.getAdapter() != null && !isShowingProgress());
        // Measured and laid out by hand at 1080 by 5000 pixels so the RecyclerView creates its
        // child views without a real window; only rows that fit that height are created.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 5000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // Only children holding a class name view count as rows; other children are skipped.
            if (recycler.getChildAt(i).findViewById(R.id.class_name) != null) {
                rows.add(recycler.getChildAt(i));
            }
        }
        return rows;
    }

    /** Taps the row of the named class and waits for its details, loaded from the server. */
    public static ScheduleClassDetailFragment openClass(AbstractScheduleFragment<?> list, String name) {
        // The detail replaces the main content, so it is looked up in the activity's fragment
        // manager rather than the list's.
        FragmentManager screens = list.getActivity().getSupportFragmentManager();
        for (View row : rows(list)) {
            if (name.equals(((TextView) row.findViewById(R.id.class_name)).getText().toString())) {
                row.performClick();
                // Waits for the detail to resume and for no progress dialog to show, so the
                // server's details are on screen when it returns.
                waitFor(name, () -> screens.findFragmentById(R.id.fragment_content) instanceof ScheduleClassDetailFragment
                        && screens.findFragmentById(R.id.fragment_content).isResumed() && !isShowingProgress());
                return (ScheduleClassDetailFragment) screens.findFragmentById(R.id.fragment_content);
            }
        }
        // The message lists the names shown, so a failed lookup shows which day was loaded.
        throw new AssertionError("No class " + name + " in " + classNames(list));
    }

    /** Moves the schedule days ahead with the day bar. */
    public static void nextDays(ScheduleFragment host, int days) {
        for (int i = 0; i < days; i++) {
            // Each click moves one day forward; the next rows call waits for the resulting load.
            host.getView().findViewById(R.id.schedule_next_day).performClick();
        }
    }

    static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    public static Button primary(Fragment detail) {
        return (Button) detail.getView().findViewById(R.id.class_button);
    }

    /** Waits for the class's primary button to read the text (the class's state changed). */
    static void waitForButton(Fragment detail, String text) {
        // The text is compared only when no progress dialog shows, so a refresh after a booking or
        // cancel has finished.
        waitFor("the button " + text, () -> !isShowingProgress() && text.equals(primary(detail).getText().toString()));
    }

    private ViewGroup findViewGroup(View root, Class<?> type) {
        // Depth-first: the root is tested first, then each child in order; the first match is
        // returned, or null when there is none.
        if (type.isInstance(root)) {
            return (ViewGroup) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ViewGroup found = findViewGroup(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks "Filter by instructor" in the schedule's filter menu and chooses only the instructor. */
    private void filterBy(AbstractScheduleFragment<?> list, String instructor) {
        // A choice opened before the instructors have come lists none: the client closes it and
        // opens it again.
        AlertDialog[] opened = {openInstructorChoice(list)};
        // Polled repeatedly: while the choice lists no one, it is cancelled, the test waits for
        // its fragment to go and a new one is opened, and false keeps waitFor polling.
        waitFor("the instructors in the choice", () -> {
            if (((ListView) opened[0].findViewById(R.id.staffListView)).getCount() > 0) {
                return true;
            }
            opened[0].getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            waitFor("the empty choice closed", () -> staffDialog(list) == null);
            opened[0] = openInstructorChoice(list);
            return false;
        });
        AlertDialog choice = opened[0];
        // The all-instructors label is tapped before the named instructor's row, the sequence that
        // leaves only that instructor chosen.
        choice.findViewById(R.id.allStaffLabel).performClick();
        ListView staff = (ListView) choice.findViewById(R.id.staffListView);
        // populateItems makes the ListView create its rows without a layout pass, so getChildAt
        // finds them.
        shadowOf(staff).populateItems();
        for (int i = 0; i < staff.getChildCount(); i++) {
            CheckableRelativeLayout row = (CheckableRelativeLayout) staff.getChildAt(i);
            // Every row whose name matches is tapped.
            if (instructor.equals(((TextView) row.findViewById(R.id.staffNameLabel)).getText().toString())) {
                row.performClick();
            }
        }
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private AlertDialog openInstructorChoice(AbstractScheduleFragment<?> list) {
        main.findViewById(R.id.schedule_filter).performClick();
        // The filter button opens a PopupWindow menu, and its ListView is found inside the popup's
        // content view.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = (ListView) findViewGroup(popup.getContentView(), ListView.class);
        shadowOf(menu).populateItems();
        // Position 0 is the menu's instructor filter item.
        menu.performItemClick(menu.getChildAt(0), 0, menu.getAdapter().getItemId(0));

        // The dialog fragment can exist before its dialog is created, so the test waits for both.
        waitFor("the instructor choice", () -> staffDialog(list) != null && staffDialog(list).getDialog() != null);
        return (AlertDialog) staffDialog(list).getDialog();
    }

    private static MultiChoiceDialog<?> staffDialog(AbstractScheduleFragment<?> list) {
        // The choice is a dialog fragment in the list's fragment manager; the first
        // MultiChoiceDialog found is returned.
        for (Fragment fragment : list.getFragmentManager().getFragments()) {
            if (fragment instanceof MultiChoiceDialog) {
                return (MultiChoiceDialog<?>) fragment;
            }
        }
        return null;
    }

    /** Opens the schedule's calendar and picks the day. */
    private void pickDay(Calendar day) {
        main.findViewById(R.id.schedule_calendar).performClick();
        // the one picker, shown again at each open
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker's CalendarView is found by searching the dialog window's view tree.
        CalendarView calendar = (CalendarView) findViewGroup(picker.getWindow().getDecorView(), CalendarView.class);
        // At most one month step is taken: back when the day is in the past or in an earlier month
        // than the one shown, forward otherwise.
        if (calendar.getMonth() != day.get(Calendar.MONTH)) {
            calendar.findViewById(day.before(Calendar.getInstance()) || calendar.getMonth() > day.get(Calendar.MONTH)
                    ? R.id.calendar_previous_month : R.id.calendar_next_month).performClick();
        }
        String date = String.valueOf(day.get(Calendar.DAY_OF_MONTH));
        // Children before index 2 are skipped; each later child is a row of day cells, and every
        // cell whose text equals the day number is clicked.
        for (int row = 2; row < calendar.getChildCount(); row++) {
            ViewGroup week = (ViewGroup) calendar.getChildAt(row);
            for (int cell = 0; cell < week.getChildCount(); cell++) {
                if (date.equals(((TextView) week.getChildAt(cell)).getText().toString())) {
                    week.getChildAt(cell).performClick();
                }
            }
        }
        // The positive button confirms the day and makes the schedule load it.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The sign-in screen was opened for a result; the client signs in there and comes back, as
     * the main screen resumes.
     */
    private void signInThroughTheSignInScreen() {
        // The main screen started the sign-in screen; its intent is taken, the test signs in
        // directly and then answers that intent with RESULT_OK.
        waitFor("the sign-in screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), login.getComponent().getClassName());
        signIn();
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        // Pausing and resuming makes the main screen resume, the point at which the booking that
        // was waiting carries on.
        controller.pause().resume();
    }

    private StudioData.Account anna() {
        return server.findAccount("anna.kowalski@example.com");
    }

    private boolean annaBooked(int classId) {
        // Holds the server's lock while reading its visits; late-cancelled visits do not count as
        // booked.
        synchronized (server) {
            for (StudioData.VisitEntry visit : server.getVisits(anna().clientId)) {
                if (visit.classId == classId && !visit.lateCancelled) {
                    return true;
                }
            }
            return false;
        }
    }

    private StudioData.WaitlistItem annaWaiting(int classId) {
        // Returns the client's first waitlist entry for the class, or null when there is none,
        // read under the server's lock.
        synchronized (server) {
            for (StudioData.WaitlistItem item : server.getWaitlist(anna().clientId)) {
                if (item.classId == classId) {
                    return item;
                }
            }
            return null;
        }
    }

    // ---- the jobs ----------------------------------------------------------------------------------

    @Test
    public void browsesTheScheduleDayByDayFiltersByInstructorAndShowsAnEmptyDay() {
        signIn();
        // The schedule made on a device whose locale counts years in the Buddhist era.
        Locale locale = Locale.getDefault();
        // The Thai locale is set only while the app starts and the list is created, and is
        // restored in finally even if that fails.
        Locale.setDefault(new Locale("th", "TH"));
        ScheduleFragment host;
        AbstractScheduleFragment<?> list;
        try {
            host = openSchedule();
            list = list(host);
        } finally {
            Locale.setDefault(locale);
        }
        // Today holds no class, so the list shows no rows and the empty view shows with its text.
        assertTrue(classNames(list).isEmpty());
        assertEquals(View.VISIBLE, list.getView().findViewById(android.R.id.empty).getVisibility());
        assertEquals(main.getString(R.string.schedule_empty_day), text(list, android.R.id.empty));

        // Tomorrow shows one class, and the day after shows two in start order.
        nextDays(host, 1);
        assertEquals(List.of("Signature Pilates"), classNames(list));
        nextDays(host, 1);
        assertEquals(List.of("Stretch & Restore", "Duet Reformer"), classNames(list));

        // A turn of the device closes the instructor choice, which has no schedule to hand it to
        // once recreated; the choice is made again on the turned screen.
        openInstructorChoice(list);
        Configuration turned = new Configuration(main.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity, so main is refreshed and the list is fetched
        // again from the new host.
        controller.configurationChange(turned);
        main = controller.get();
        list = list(waitForScreen(ScheduleFragment.class));
        // Idling the main looper runs pending work first, so the dialog's absence is checked after
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(staffDialog(list));

        // Filtered to one instructor, only Duet Reformer remains on this day.
        filterBy(list, "Maya Ortiz");
        assertEquals(List.of("Duet Reformer"), classNames(list));

        // Picking today goes back to the empty day with its empty view.
        pickDay(Calendar.getInstance());
        assertTrue(classNames(list).isEmpty());
        assertEquals(View.VISIBLE, list.getView().findViewById(android.R.id.empty).getVisibility());
        // The calendar opened again picks a day of this year too.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        pickDay(tomorrow);
        // Picking tomorrow with the calendar opened a second time shows its one class.
        assertEquals(List.of("Signature Pilates"), classNames(list));
    }

    @Test
    public void theInstructorFilterOutlivesARotation() {
        signIn();
        for (boolean workshopsWithClasses : new boolean[]{false, true}) {
            // Both class lists: the studio app's (ClassItemsFragment) and, with the workshops among
            // the classes, the schedule's (ScheduleClassesFragment).
            server.getData().gyms.get(0).settings.showWorkshopsInClassesTab = workshopsWithClasses;
            // Each pass starts the app again, so the changed setting is loaded before the list is
            // built.
            ScheduleFragment host = openSchedule();
            nextDays(host, 2);
            filterBy(list(host), "Maya Ortiz");
            assertEquals(List.of("Duet Reformer"), classNames(list(host)));

            // recreate destroys and rebuilds the activity. The list's type shows which kind was
            // rebuilt, and the single class still shown proves the filter was restored.
            controller.recreate();
            main = controller.get();
            host = waitForScreen(ScheduleFragment.class);
            assertEquals(workshopsWithClasses ? ScheduleClassesFragment.class : ClassItemsFragment.class, list(host).getClass());
            assertEquals(List.of("Duet Reformer"), classNames(list(host)));
        }
    }

    @Test
    public void bookingStoresTheBookingAndAClassThatNeedsPaymentIsBookedWithThePricingOptionBought() {
        signIn();
        ScheduleFragment host = openSchedule();
        AbstractScheduleFragment<?> list = list(host);
        // Five days ahead holds the bookable Stretch & Restore class.
        nextDays(host, 5);
        ScheduleClassDetailFragment detail = openClass(list, "Stretch & Restore");
        assertEquals("Stretch & Restore", text(detail, R.id.detail_title));
        assertTrue(text(detail, R.id.detail_time), text(detail, R.id.detail_time).contains("10:00"));
        assertEquals("with Priya Nair", text(detail, R.id.detail_instructor));
        assertEquals("Studio A", text(detail, R.id.detail_room));
        assertEquals("5 of 8 spaces left", text(detail, R.id.detail_spaces));
        assertEquals(main.getString(R.string.class_status_bookable), text(detail, R.id.detail_status));
        assertTrue(text(detail, R.id.class_detail).contains("Slow stretching and mobility work."));
        primary(detail).performClick();

        // The confirmation message shows, and the server holds an undeleted visit for class 307.
        assertEquals("You are booked for Stretch & Restore.", message(dialog()));
        assertTrue(annaBooked(307));
        waitForButton(detail, main.getString(R.string.class_cancel_button));
        assertEquals(main.getString(R.string.class_status_booked), text(detail, R.id.detail_status));
        // After this booking, the first pricing option is expected to have 5 remaining.
        assertEquals(5, server.getData().schedule.pricingOptions.get(0).remaining);

        main.onBackPressed();
        host = waitForScreen(ScheduleFragment.class);
        list = list(host);
        // Three days back from day 5 is day 2, where Duet Reformer is.
        host.getView().findViewById(R.id.schedule_previous_day).performClick();
        host.getView().findViewById(R.id.schedule_previous_day).performClick();
        host.getView().findViewById(R.id.schedule_previous_day).performClick();
        detail = openClass(list, "Duet Reformer");
        assertEquals(main.getString(R.string.class_status_payment_required), text(detail, R.id.detail_status));
        // For a class that needs payment, the button starts the purchase screen instead of
        // booking.
        primary(detail).performClick();

        waitFor("the pricing options", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent purchase = shadowOf(main).getNextStartedActivity();
        assertEquals(POSServicesActivity.class.getName(), purchase.getComponent().getClassName());
        // The class travels in the intent extra, so the purchase is tied to class 308, and nothing
        // is booked yet.
        ClassTypeObject forClass = purchase.getParcelableExtra("POSServicesFragment.ARG_CLASS");
        assertEquals(308, forClass.getId());
        assertFalse(annaBooked(308));
        // The purchase screens are built by hand from the intents started, since Robolectric does
        // not launch started activities.
        POSServicesActivity options = Robolectric.buildActivity(POSServicesActivity.class, purchase).setup().get();
        assertEquals("Duet Reformer", ((TextView) options.findViewById(R.id.book_and_buy_name)).getText().toString());
        tapRow(options, "Private Session");
        POSCheckoutActivity checkout = Robolectric.buildActivity(POSCheckoutActivity.class,
                started(POSCheckoutActivity.class)).setup().get();
        waitFor("the cart", () -> checkout.findViewById(R.id.place_order).isEnabled());
        checkout.findViewById(R.id.place_order).performClick();
        // Checkout starts the main screen again, and by then class 308 is booked.
        started(MainNavigationActivity.class);
        assertTrue(annaBooked(308));
    }

    @Test
    public void joiningAndLeavingAWaitlistAndCancellingABooking() {
        signIn();
        ScheduleFragment host = openSchedule();
        AbstractScheduleFragment<?> list = list(host);
        // Three days ahead is the full Burn class, where the client is second on the waitlist.
        nextDays(host, 3);
        ScheduleClassDetailFragment detail = openClass(list, "Burn");
        assertEquals("You are number 2 on the waitlist", text(detail, R.id.detail_status));

        // Leaving the waitlist asks for confirmation; the positive button gives it.
        primary(detail).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog left = dialog();
        assertEquals("You have left the waitlist for Burn.", message(left));
        assertNull(annaWaiting(305));
        left.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForButton(detail, main.getString(R.string.class_waitlist_button));

        // Joining shows its result message with no confirmation first, and the server then holds
        // an entry for class 305.
        primary(detail).performClick();
        assertEquals("You are on the waitlist for Burn.", message(dialog()));
        assertNotNull(annaWaiting(305));
        waitForButton(detail, main.getString(R.string.class_cancel_waitlist_button));

        main.onBackPressed();
        host = waitForScreen(ScheduleFragment.class);
        list = list(host);
        // One day back is day 2, where the booked Stretch & Restore class is class 304.
        host.getView().findViewById(R.id.schedule_previous_day).performClick();
        detail = openClass(list, "Stretch & Restore");
        assertEquals(main.getString(R.string.class_status_booked), text(detail, R.id.detail_status));
        // The booking's cancel terms are asked of the class's site before the cancel is offered.
        waitFor("the cancel terms", () -> !isShowingProgress());
        // The cancel-terms check finished without showing any dialog.
        assertNull(newestDialog());
        primary(detail).performClick();
        // Cancelling asks for confirmation first; the next dialog reports the cancellation.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog cancelled = dialog();
        assertEquals("Your booking for Stretch & Restore has been cancelled.", message(cancelled));
        cancelled.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(annaBooked(304));
        waitForButton(detail, main.getString(R.string.class_signup_button));
    }

    @Test
    public void addToCalendarAfterABookingStoresTheClassAndTheCancelRemovesIt() {
        signIn();
        // Calendar permissions are granted up front, so adding events needs no runtime prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CalendarPermissions.getCalendarPermissions());
        ScheduleFragment host = openSchedule();
        AbstractScheduleFragment<?> list = list(host);
        nextDays(host, 5);
        ScheduleClassDetailFragment detail = openClass(list, "Stretch & Restore");
        primary(detail).performClick();
        // Confirming the dialog that follows the booking leads to the message that events were
        // added.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog added = dialog();
        assertEquals(main.getString(R.string.calendar_events_added), message(added));

        StudioData.ClassEntry entry = server.getData().classes.stream().filter(c -> c.id == 307).findFirst().get();
        // The event is found by title and by start time in milliseconds, as the server computes it
        // for class 307.
        String[] titleAndStart = {"Stretch & Restore", String.valueOf(server.classStart(entry).getTime())};
        try (Cursor event = main.getContentResolver().query(Events.CONTENT_URI, null, Events.TITLE + " = ? AND " + Events.DTSTART + " = ?", titleAndStart, null)) {
            assertTrue(event.moveToFirst());
            assertEquals("Market Street", event.getString(event.getColumnIndex(Events.EVENT_LOCATION)));
            // The event's end must equal the server's class end.
            assertEquals(server.classEnd(entry).getTime(), event.getLong(event.getColumnIndex(Events.DTEND)));
        }

        added.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForButton(detail, main.getString(R.string.class_cancel_button));
        // Cancelling the booking also removes the event, after which the calendar provider holds
        // no events at all.
        primary(detail).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.calendar_events_removed), message(dialog()));
        try (Cursor events = main.getContentResolver().query(Events.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, events.getCount());
        }
    }

    @Test
    public void workshopsAreListedShownAndEnrolledInAfterSigningIn() {
        // No signIn here: the app starts as a guest.
        ScheduleFragment host = openSchedule();
        TabLayout tabs = (TabLayout) host.getView().findViewById(R.id.schedule_tabs);
        assertEquals("Classes", tabs.getTabAt(0).getText().toString());
        assertEquals("Enrollments", tabs.getTabAt(1).getText().toString());
        // Selecting the second tab swaps the list for the enrollments list.
        tabs.getTabAt(1).select();
        AbstractScheduleFragment<?> list = list(host);
        assertTrue(list instanceof MultidayEnrollmentFragment);
        assertEquals(List.of("Reformer Foundations Workshop"), classNames(list));
        // The day bar is hidden on the enrollments tab.
        assertEquals(View.GONE, host.getView().findViewById(R.id.schedule_day_bar).getVisibility());

        rows(list).get(0).performClick();
        ScheduleEnrollmentDetailFragment detail = waitForScreen(ScheduleEnrollmentDetailFragment.class);
        assertEquals("Reformer Foundations Workshop", text(detail, R.id.detail_title));
        assertEquals("3 sessions", text(detail, R.id.detail_spaces));
        assertEquals(main.getString(R.string.enrollment_status_open), text(detail, R.id.detail_status));
        assertTrue(text(detail, R.id.class_detail).contains("Open to beginners; please bring grip socks."));
        assertEquals(main.getString(R.string.enrollment_book_workshop), primary(detail).getText().toString());

        // A guest is sent to sign in first; back signed in, the enrollment goes ahead.
        primary(detail).performClick();
        signInThroughTheSignInScreen();
        assertEquals("You are enrolled in Reformer Foundations Workshop.", message(dialog()));
        // The single enrollment books all three sessions, classes 311, 312 and 313.
        assertTrue(annaBooked(311) && annaBooked(312) && annaBooked(313));
    }

    @Test
    public void beforeBookingTheAccountIsCheckedForSignInActivationProfileAndBillingInfo() {
        // The account is changed directly in the server's data; unverified, the first booking
        // reaches the activation check.
        StudioData.Account anna = anna();
        anna.verified = false;
        ScheduleFragment host = openSchedule();
        AbstractScheduleFragment<?> list = list(host);
        nextDays(host, 5);
        ScheduleClassDetailFragment detail = openClass(list, "Stretch & Restore");

        // Not signed in: the sign-in screen first; back from it the booking goes on by itself and
        // finds the account not activated.
        primary(detail).performClick();
        signInThroughTheSignInScreen();
        AlertDialog activate = dialog();
        assertEquals(main.getString(R.string.dialog_activate_account_message), message(activate));
        // The negative button dismisses the activation prompt without booking.
        activate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Activated, but the studio's required address is missing: the profile form is offered,
        // and once it is saved the class is back to book.
        anna.verified = true;
        anna.address = null;
        // Waits for the class to finish reloading before tapping again.
        waitFor("the class", () -> !isShowingProgress());
        primary(detail).performClick();
        AlertDialog required = dialog();
        assertEquals(main.getString(R.string.dialog_required_fields_message), message(required));
        required.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ProfileFormFragment form = waitForScreen(ProfileFormFragment.class);
        // The address field is found by its CreateAccountField tag once the form has loaded.
        waitFor("the address field", () -> form.getView().findViewWithTag(CreateAccountField.AddressLine1) != null
                && !isShowingProgress());
        ((EditText) ((CreateAccountFieldView<?>) form.getView().findViewWithTag(CreateAccountField.AddressLine1))
                .getInput()).setText("9 Valencia Street");
        form.getView().findViewById(R.id.save_profile).performClick();
        // Saving returns to the class detail, and the server's account now holds the new address.
        detail = waitForScreen(ScheduleClassDetailFragment.class);
        assertEquals("9 Valencia Street", anna.address);
        ScheduleClassDetailFragment back = detail;
        // The button must be enabled again before the tap that books.
        waitFor("the class", () -> !isShowingProgress() && primary(back).isEnabled());
        primary(detail).performClick();
        assertEquals("You are booked for Stretch & Restore.", message(dialog()));
        assertTrue(annaBooked(307));

        // A studio that wants a card on file, for a client without one (as the app starts signed in).
        server.getData().gyms.get(0).studio.billingInfoRequired = true;
        anna.cards.clear();
        // openSchedule restarts the app so the changed studio setting is loaded; the client stays
        // signed in.
        host = openSchedule();
        list = list(host);
        nextDays(host, 2);
        detail = openClass(list, "Duet Reformer");
        primary(detail).performClick();
        // The billing-info prompt shows, and class 308 stays unbooked.
        assertEquals(main.getString(R.string.dialog_billing_info_message), message(dialog()));
        assertFalse(annaBooked(308));
    }

    @Test
    public void withoutMobileSignUpTheBookingAGuestStartedGoesOnAfterSigningIn() {
        // The studio takes no bookings by the app's usual button, and the class offers no
        // calendar: its sign-up button sends the guest to sign in.
        server.getData().gyms.get(0).settings.allowMobileSignup = false;
        server.getData().gyms.get(0).settings.disableAddToCalendar = true;
        ScheduleFragment host = openSchedule();
        nextDays(host, 5);
        ScheduleClassDetailFragment detail = openClass(list(host), "Stretch & Restore");
        // The guest's tap leads to the sign-in screen; once back, the booking goes through with no
        // further tap.
        primary(detail).performClick();
        signInThroughTheSignInScreen();
        assertEquals("You are booked for Stretch & Restore.", message(dialog()));
        assertTrue(annaBooked(307));
    }

    @Test
    public void instructorProfileShowsBioAndPhoto() throws Exception {
        signIn();
        ScheduleFragment host = openSchedule();
        AbstractScheduleFragment<?> list = list(host);
        nextDays(host, 1);
        ScheduleClassDetailFragment detail = openClass(list, "Signature Pilates");
        assertEquals("with Maya Ortiz", text(detail, R.id.detail_instructor));
        // Tapping the instructor line opens that instructor's profile.
        detail.getView().findViewById(R.id.detail_instructor).performClick();

        ScheduleStaffInfoFragment profile = waitForScreen(ScheduleStaffInfoFragment.class);
        assertEquals("Maya Ortiz", text(profile, R.id.class_instructor));
        assertEquals("Maya has taught Pilates for twelve years and leads the Signature classes.",
                text(profile, R.id.staff_description));
        ImageView photo = (ImageView) profile.getView().findViewById(R.id.instructor_pic);
        // Glide keeps its request as the ImageView's tag; its private model field, read by
        // reflection, is the address of the image asked for.
        Request request = (Request) photo.getTag();
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        // The photo's address is the server URL from the system property followed by the staff
        // image path.
        assertEquals(System.getProperty("studio.server.url") + "images/staff-101.png", model.get(request));
    }
}
