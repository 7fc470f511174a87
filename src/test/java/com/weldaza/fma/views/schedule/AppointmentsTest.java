/*
 * Runs the appointment screens under Robolectric against a fresh StudioState, with session type 21
 * and staff 101 as the main case. startMainScreen() runs the splash and answers its dialogs, then
 * builds MainNavigationActivity into the mainScreen and main fields. openType() and openSlots() go
 * through the schedule's Appointments tab to a type's slots, and openMyAppointments() opens the
 * client's list from the drawer. Bookings for the cancel and listing tests are made straight on
 * the server with AppointmentActions.book before the screen opens. Slot rows are found by view
 * type 0 in the SectionAdapter and read as ScheduleItem. closeTheApp cancels queued requests and
 * destroys the main screen after each test.
 */
package com.weldaza.fma.views.schedule;

import static com.weldaza.fma.AppTestSupport.collectTexts;
import static com.weldaza.fma.AppTestSupport.dialog;
import static com.weldaza.fma.AppTestSupport.freshServer;
import static com.weldaza.fma.AppTestSupport.signIn;
import static com.weldaza.fma.AppTestSupport.started;
import static com.weldaza.fma.AppTestSupport.tapRow;
import static com.weldaza.fma.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.galrelor.data.api.request.ApiRequestManager;
import com.weldaza.fma.PlayServicesPresent;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.model.Time;
import com.weldaza.fma.model.helpers.ScheduleItemHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.POSCheckoutActivity;
import com.weldaza.fma.views.POSServicesActivity;
import com.weldaza.fma.views.SplashActivity;
import com.weldaza.fma.views.dialogs.CheckoutSuccessDialog;
import com.weldaza.fma.views.dialogs.MultiChoiceDialog;
import com.weldaza.fma.views.dialogs.NotesDialog;
import com.weldaza.fma.views.dialogs.NumberPickerDialog;
import com.weldaza.hardcorepilates.R;
import com.weldaza.stubserver.AppointmentActions;
import com.weldaza.stubserver.StudioState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Appointments against the stand-in server: the types and their bookable slots with the staff
 * filter (a), booking a slot with a start time and notes, signed out and without a pricing option
 * first (b), cancelling early and late (c), the client's upcoming appointments (d), slots left or
 * refreshed while they load (e); then the rule they rest on: slots cut from free stretches at the
 * studio's start times.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class AppointmentsTest {

    /**
     * The session type id used for bookings. sessionOf builds its SessionType with the same id.
     */
    private static final int PRIVATE_SESSION = 21;
    /**
     * Staff id that the stored booking's staffId is compared with; the late-cancel booking also
     * uses it.
     */
    private static final long MAYA = 101;

    private StudioState server;
    private ActivityController<MainNavigationActivity> mainScreen;
    private MainNavigationActivity main;

    @Before
    public void setUp() {
        server = freshServer();
    }

    @After
    public void closeTheApp() {
        // Requests still queued would answer into the destroyed screens or the next test, so all
        // of them are cancelled.
        ApiRequestManager.getInstance().getRequestQueue().cancelAll(request -> true);
        if (mainScreen != null) {
            // The null check keeps this safe for tests that never opened the main screen.
            mainScreen.pause().stop().destroy();
            mainScreen = null;
        }
    }

    // ---- the jobs -----------------------------------------------------------------------------

    @Test
    public void typesAreListedAndATypeListsItsSlotsFilteredByStaff() {
        AppointmentItemsFragment slots = openSlots();
        assertTrue(staffOf(slots).contains("Maya Ortiz") && staffOf(slots).contains("Priya Nair"));
        // Midnight seven days ahead. No slot starts at or after it until the list is scrolled to
        // its end.
        Calendar nextWeek = Calendar.getInstance();
        nextWeek.add(Calendar.DATE, 7);
        long nextWeekStart = at(nextWeek, 0, 0);
        assertFalse(hasSlotFrom(slots, nextWeekStart));

        // Scrolled down to the end, the list goes on with the next week's slots.
        slots.getRecyclerView().scrollBy(0, 100_000);
        waitFor("the next week's slots", () -> hasSlotFrom(slots, nextWeekStart));

        main.findViewById(R.id.schedule_filter).performClick();
        waitFor("the staff choice", () -> dialogOf(MultiChoiceDialog.class) != null);
        AlertDialog choice = (AlertDialog) dialogOf(MultiChoiceDialog.class).getDialog();
        // The all-staff label is clicked first. Then only the row whose name label matches is
        // clicked, and positive applies the choice.
        choice.findViewById(R.id.allStaffLabel).performClick();
        ListView staff = (ListView) choice.findViewById(R.id.staffListView);
        // populateItems makes the ListView create its child views, so getChildAt finds the rows.
        shadowOf(staff).populateItems();
        for (int i = 0; i < staff.getChildCount(); i++) {
            View row = staff.getChildAt(i);
            if ("Priya Nair".equals(((TextView) row.findViewById(R.id.staffNameLabel)).getText().toString())) {
                row.performClick();
            }
        }
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The filter holds once slots are listed and none are from the other staff member.
        waitFor("Priya's slots", () -> !staffOf(slots).isEmpty() && !staffOf(slots).contains("Maya Ortiz"));
    }

    @Test
    public void bookingSignedOutSignsInAndBuysASessionFirstThenStoresTheSlotWithItsNotesAndRoom() {
        AppointmentItemsFragment slots = openSlots();
        ScheduleItem slot = firstSlotOf(slots, "Maya Ortiz");
        rowOf(slots, slot).performClick();
        AppointmentDetailFragment detail = waitForScreen(AppointmentDetailFragment.class);
        ListView cells = (ListView) detail.getView().findViewById(android.R.id.list);
        // Waits until the booking button is enabled and no progress dialog is showing, so the
        // cells below hold the loaded start times.
        waitFor("the start times", () -> detail.getView().findViewById(R.id.appointment_button).isEnabled()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog && ShadowAlertDialog.getLatestAlertDialog().isShowing()));

        // the second start time the picker offers
        clickCell(cells, 1);
        waitFor("the time picker", () -> dialogOf(NumberPickerDialog.class) != null);
        AlertDialog picker = (AlertDialog) dialogOf(NumberPickerDialog.class).getDialog();
        ((NumberPicker) picker.findViewById(R.id.wheel)).setValue(1);
        picker.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Cell 3 opens the notes dialog.
        clickCell(cells, 3);
        waitFor("the notes", () -> dialogOf(NotesDialog.class) != null);
        android.support.v7.app.AlertDialog notes = (android.support.v7.app.AlertDialog) dialogOf(NotesDialog.class).getDialog();
        ((EditText) notes.findViewById(R.id.notes_text)).setText("Left knee is sore");
        notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Signed out, the button starts the sign-in activity. The test signs in and hands the
        // result back as RESULT_OK, as a real sign-in would.
        detail.getView().findViewById(R.id.appointment_button).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals("com.weldaza.fma.views.AuthenticationActivity", login.getComponent().getClassName());
        signIn();
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);

        // No pricing option covers the session: its pricing options, one bought, then the booking again.
        Intent pricing = started(POSServicesActivity.class);
        mainScreen.pause();
        tapRow(Robolectric.buildActivity(POSServicesActivity.class, pricing).setup().get(), "Private Session");
        POSCheckoutActivity checkout = Robolectric.buildActivity(POSCheckoutActivity.class,
                started(POSCheckoutActivity.class)).setup().get();
        waitFor("the cart", () -> checkout.findViewById(R.id.place_order).isEnabled());
        checkout.findViewById(R.id.place_order).performClick();
        // Placing the order asks for the main screen again. Handing it that intent and resuming
        // brings the detail back, where the purchase success dialog waits.
        mainScreen.newIntent(started(MainNavigationActivity.class)).resume();
        waitFor("the purchase's success", () -> success(detail) != null);
        // Confirming the success dialog resumes the booking that was stopped earlier.
        success(detail).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AlertDialog booked = dialog();
        assertEquals("Your Private Session (55 min) is booked.", shadowOf(booked).getMessage().toString());
        AppointmentActions.Booking stored = server.getData().appointments.get(0);
        assertEquals("Left knee is sore", stored.notes);
        assertEquals(MAYA, stored.staffId);
        // The stored start is later than the slot's first start because the second start time was
        // picked. resourceId 4 is the room value asserted here.
        assertTrue(stored.start > slot.getStartDateTime().getTime());
        assertEquals(4, stored.resourceId);
    }

    @Test
    public void anEarlyCancelGoesAtOnceAndALateOneOnlyAfterTheWarning() {
        signIn();
        // One booking 48 hours ahead and one 3 hours ahead. Only the second gets the late-cancel
        // warning, and the early one is removed from the visits.
        long early = AppointmentActions.book(server, "100015", 22, 103, hoursAhead(48));
        long late = AppointmentActions.book(server, "100015", PRIVATE_SESSION, MAYA, hoursAhead(3));

        AppointmentScheduleFragment mine = openMyAppointments();
        rowWith(mine, "Posture Assessment").performClick();
        cancelShownAppointment(main.getString(R.string.appointment_cancel_confirmation_message, "Posture Assessment"));
        assertTrue(visit(early) == null);

        // After the cancel, the drawer entry is picked again. The wait needs a new fragment
        // instance with more than one row, so the old list is never read.
        waitForScreen(AppointmentScheduleFragment.class);
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.menu_appointments, 0);
        waitFor("my appointments again", () -> waitForScreen(AppointmentScheduleFragment.class) != mine
                && rows(waitForScreen(AppointmentScheduleFragment.class)).size() > 1);
        List<String> texts = new ArrayList<>();
        collectTexts(waitForScreen(AppointmentScheduleFragment.class).getRecyclerView(), texts);
        assertFalse(texts.contains("Posture Assessment"));
        rowWith(waitForScreen(AppointmentScheduleFragment.class), "Private Session (55 min)").performClick();
        cancelShownAppointment(main.getString(R.string.appointment_late_cancel_warning_msg, "Private Session (55 min)"));
        // A late cancel keeps the visit and marks it lateCancelled instead of removing it.
        assertTrue(visit(late).lateCancelled);
    }

    @Test
    public void myAppointmentsListsOnlyTheUpcomingOnesStillBooked() {
        signIn();
        // One booking 30 hours ahead, one 30 hours in the past, and one 50 hours ahead already
        // late-cancelled. Only the first may be listed.
        AppointmentActions.book(server, "100015", PRIVATE_SESSION, MAYA, hoursAhead(30));
        AppointmentActions.book(server, "100015", 22, 103, hoursAhead(-30));
        visit(AppointmentActions.book(server, "100015", 22, 103, hoursAhead(50))).lateCancelled = true;

        AppointmentScheduleFragment mine = openMyAppointments();
        List<String> texts = new ArrayList<>();
        for (View row : rows(mine)) {
            collectTexts(row, texts);
        }
        assertTrue(texts.toString(), texts.contains("Private Session (55 min)"));
        assertFalse(texts.toString(), texts.contains("Posture Assessment"));
        // Burn is not an appointment, so no row may show it.
        assertFalse(texts.toString(), texts.contains("Burn"));
    }

    @Test
    public void slotsLeftOrRefreshedWhileTheirStartTimesLoadLeaveNoLoadWaiting() {
        // The server holds GetActiveSessionTimes answers until this latch is counted down. This
        // keeps the slots' processing waiting in processBookableItems.
        CountDownLatch startTimes = new CountDownLatch(1);
        server.slowDown("fma/GetActiveSessionTimes", startTimes);
        try {
            AppointmentItemsFragment slots = openType();
            waitFor("the slots, waiting for their start times", AppointmentsTest::slotsWaiting);
            mainScreen.pause();
            // Pausing must release the waiting processing, even though no answer has come.
            waitFor("the slots let go at the pause", () -> !slotsWaiting());

            mainScreen.resume();
            waitFor("the slots again, waiting for their start times", AppointmentsTest::slotsWaiting);
            slots.onRefresh();
            // Releasing the latch after the refresh lets the answers arrive. The refreshed slots
            // must load and nothing may still be waiting.
            startTimes.countDown();
            waitFor("the refreshed slots, and none waiting", () -> slots.getAdapter() != null
                    && slots.getAdapter().getItemCount() > 1 && !slotsWaiting());
        } finally {
            // Counting down again does nothing once the count is zero. It releases the server's
            // held answers if an assertion failed before the countdown above.
            startTimes.countDown();
        }
    }

    // ---- the rules ----------------------------------------------------------------------------

    @Test
    public void slotsAreCutFromFreeStretchesAtTheStudiosStartTimes() {
        // Two days ahead, so every time checked is in the future.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 2);
        long nine = at(day, 9, 0);

        // 9:00-12:00 in 55-minute sessions starting on the half hour.
        ScheduleItem stretch = new ScheduleItem();
        stretch.setSessionType(sessionOf(55));
        stretch.setStartDateTime(new Date(nine));
        stretch.setEndDateTime(new Date(at(day, 12, 0)));
        List<Time> halfHours = new ArrayList<>();
        // 48 start times, one every 30 minutes from 0:00 to 23:30 on that day.
        for (int minutes = 0; minutes < 24 * 60; minutes += 30) {
            Time time = new Time();
            time.setDateTime(new Date(at(day, minutes / 60, minutes % 60)));
            halfHours.add(time);
        }
        // Without overlap, each 55-minute slot moves to the next start time after it ends: 9:00
        // ends 9:55, so the next start is 10:00, and then 11:00. 12:00 would end at 12:55, which
        // is past the stretch.
        assertEquals(List.of(nine, at(day, 10, 0), at(day, 11, 0)),
                startsOf(ScheduleItemHelper.splitScheduleItemsByTimeLength(List.of(stretch), halfHours, false)));
        // With true, every half hour where 55 minutes still fit is kept: 11:00 ends 11:55, while
        // 11:30 would end 12:25.
        assertEquals(List.of(nine, at(day, 9, 30), at(day, 10, 0), at(day, 10, 30), at(day, 11, 0)),
                startsOf(ScheduleItemHelper.splitScheduleItemsByTimeLength(List.of(stretch), halfHours, true)));
        // With no start times the stretch still gives three slots, matching the count without
        // overlap.
        assertEquals(3, ScheduleItemHelper.splitScheduleItemsByTimeLength(List.of(stretch), new ArrayList<>(), false).size());
    }

    // ---- helpers ------------------------------------------------------------------------------

    private com.weldaza.stubserver.StudioData.VisitEntry visit(long id) {
        // Linear search of the server's visits by id. It returns null when none matches, as after
        // an early cancel.
        for (com.weldaza.stubserver.StudioData.VisitEntry visit : server.getData().visits) {
            if (visit.id == id) {
                return visit;
            }
        }
        return null;
    }

    private static View rowWith(BaseContentFragment screen, String text) {
        // Texts are gathered row by row, so a match needs the whole text in a single row. The list
        // is searched as laid out by rows().
        for (View row : rows(screen)) {
            List<String> texts = new ArrayList<>();
            collectTexts(row, texts);
            if (texts.contains(text)) {
                return row;
            }
        }
        throw new AssertionError("No row shows " + text);
    }

    private static android.support.v7.app.AlertDialog success(Fragment screen) {
        // The success dialog is a child of the detail fragment, under this tag. It returns null
        // while the fragment is absent, of another type, or has no dialog yet.
        Fragment dialog = screen.getChildFragmentManager().findFragmentByTag("ScheduleEnrollmentDetail.CHECKOUT_SUCCESS_TAG");
        return dialog instanceof CheckoutSuccessDialog ? (android.support.v7.app.AlertDialog) ((CheckoutSuccessDialog) dialog).getDialog() : null;
    }

    private void startMainScreen() {
        // Clears the recorded dialogs so getLatestAlertDialog sees only dialogs from this launch.
        ShadowAlertDialog.reset();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Each check clicks positive on any dialog still showing, such as the notification prompt,
        // until the splash starts the main screen.
        waitFor("the main screen", () -> {
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            if (prompt != null && prompt.isShowing()) {
                prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        Intent intent = shadowOf(splash).getNextStartedActivity();
        mainScreen = Robolectric.buildActivity(MainNavigationActivity.class, intent).setup();
        main = mainScreen.get();
        // Pops every activity the main screen started, such as the tutorial, so later checks of
        // started intents see only new ones.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the tutorial over the first main screen
        }
        ShadowAlertDialog.reset();
    }

    /** The schedule's Appointments tab, then the private session's slots. */
    private AppointmentItemsFragment openSlots() {
        AppointmentItemsFragment slots = openType();
        // More than one item, because the section header alone is not a slot.
        waitFor("the slots", () -> slots.getAdapter() != null && slots.getAdapter().getItemCount() > 1);
        return slots;
    }

    /** The schedule's Appointments tab, then the private session's slots screen, as it starts loading. */
    private AppointmentItemsFragment openType() {
        startMainScreen();
        ScheduleFragment host = waitForScreen(ScheduleFragment.class);
        TabLayout tabs = (TabLayout) host.getView().findViewById(R.id.schedule_tabs);
        // Tab index 2 is checked to be Appointments before it is selected.
        assertEquals("Appointments", tabs.getTabAt(2).getText().toString());
        tabs.getTabAt(2).select();
        AppointmentSegmentsFragment types = (AppointmentSegmentsFragment) host.getChildFragmentManager().findFragmentById(R.id.schedule_content);
        // Three rows: the section header and two types. The texts pin their order, so row 1 is the
        // private session.
        waitFor("the appointment types", () -> rows(types).size() == 3);
        List<String> texts = new ArrayList<>();
        collectTexts(types.getRecyclerView(), texts);
        assertEquals(List.of("Private Sessions", "Private Session (55 min)", "55 minutes", "Posture Assessment", "30 minutes"), texts);
        rows(types).get(1).performClick();
        return waitForScreen(AppointmentItemsFragment.class);
    }

    /** Whether the slots' processing of a load is waiting for its start times and staff. */
    private static boolean slotsWaiting() {
        // Checks every thread's stack for a frame named processBookableItems. It returns true as
        // soon as one thread is found inside it.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if ("processBookableItems".equals(frame.getMethodName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private AppointmentScheduleFragment openMyAppointments() {
        startMainScreen();
        NavigationView drawer = (NavigationView) main.findViewById(R.id.navigation_view);
        assertTrue(drawer.getMenu().performIdentifierAction(R.id.menu_appointments, 0));
        AppointmentScheduleFragment mine = waitForScreen(AppointmentScheduleFragment.class);
        // Waits for at least one laid-out row, so callers find the bookings.
        waitFor("my appointments", () -> !rows(mine).isEmpty());
        return mine;
    }

    /** Presses Cancel appointment on the detail shown, accepts the question asked, and the result. */
    private void cancelShownAppointment(String question) {
        AppointmentDetailFragment detail = waitForScreen(AppointmentDetailFragment.class);
        View button = detail.getView().findViewById(R.id.appointment_button);
        // The button must be visible and say Cancel, with no progress dialog showing, before it is
        // pressed.
        waitFor("the cancel status", () -> button.getVisibility() == View.VISIBLE
                && main.getString(R.string.appointment_cancel).equals(((TextView) button).getText().toString())
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        // Clearing recorded dialogs makes dialog() return the question this click raises, not an
        // older dialog.
        ShadowAlertDialog.reset();
        button.performClick();
        AlertDialog asked = dialog();
        assertEquals(question, shadowOf(asked).getMessage().toString());
        // Accepting the question cancels the appointment. The canceled message then comes up, and
        // its button dismisses it.
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog done = dialog();
        assertEquals(main.getString(R.string.dialog_appointment_has_been_canceled_message), shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static ScheduleItem firstSlotOf(AppointmentItemsFragment slots, String staff) {
        RecyclerView.Adapter<?> adapter = slots.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Only view type 0 rows hold a ScheduleItem, so other rows are never asked for their
            // item.
            Object item = adapter.getItemViewType(i) == 0 ? ((com.weldaza.fma.views.pos.adapters.SectionAdapter<?>) adapter).getItem(i) : null;
            if (item instanceof ScheduleItem && staff.equals(((ScheduleItem) item).getStaff().getName())) {
                return (ScheduleItem) item;
            }
        }
        throw new AssertionError("No slot with " + staff);
    }

    private static View rowOf(AppointmentItemsFragment slots, ScheduleItem slot) {
        RecyclerView list = slots.getRecyclerView();
        com.weldaza.fma.views.pos.adapters.SectionAdapter<?> adapter = (com.weldaza.fma.views.pos.adapters.SectionAdapter<?>) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Matches by identity with the item firstSlotOf returned, then scrolls to it. The wait
            // ensures a holder exists before its view is clicked.
            if (adapter.getItemViewType(i) == 0 && adapter.getItem(i) == slot) {
                int position = i;
                list.scrollToPosition(position);
                waitFor("the slot's row", () -> list.findViewHolderForAdapterPosition(position) != null);
                return list.findViewHolderForAdapterPosition(position).itemView;
            }
        }
        throw new AssertionError("The slot has no row");
    }

    /** The staff names of the slots listed. */
    private static List<String> staffOf(AppointmentItemsFragment slots) {
        List<String> names = new ArrayList<>();
        RecyclerView.Adapter<?> adapter = slots.getAdapter();
        // The adapter null check lets this run while the slots are still loading; it returns an
        // empty list then.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == 0) {
                names.add(((ScheduleItem) ((com.weldaza.fma.views.pos.adapters.SectionAdapter<?>) adapter).getItem(i)).getStaff().getName());
            }
        }
        return names;
    }

    private static boolean hasSlotFrom(AppointmentItemsFragment slots, long start) {
        RecyclerView.Adapter<?> adapter = slots.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // True for the first slot that starts at or after the given time.
            if (adapter.getItemViewType(i) == 0 && ((ScheduleItem) ((com.weldaza.fma.views.pos.adapters.SectionAdapter<?>) adapter)
                    .getItem(i)).getStartDateTime().getTime() >= start) {
                return true;
            }
        }
        return false;
    }

    private void clickCell(ListView cells, int position) {
        // The ListView creates its children only when populated. performItemClick then takes the
        // child, its position and its id.
        shadowOf(cells).populateItems();
        cells.performItemClick(cells.getChildAt(position), position, position);
    }

    private <T extends Fragment> T waitForScreen(Class<T> type) {
        // Waits until the content container holds a resumed fragment of the given type.
        // openMyAppointments and the cancel test wait on this before reading rows.
        waitFor(type.getSimpleName(), () -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.fragment_content))
                && main.getSupportFragmentManager().findFragmentById(R.id.fragment_content).isResumed());
        return type.cast(main.getSupportFragmentManager().findFragmentById(R.id.fragment_content));
    }

    private DialogFragment dialogOf(Class<? extends DialogFragment> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // A dialog fragment counts only once its dialog exists. The first match in the
            // fragment manager is returned, or null.
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }

    private static List<View> rows(BaseContentFragment screen) {
        List<View> rows = new ArrayList<>();
        RecyclerView list = screen.getRecyclerView();
        // Returns an empty list while the list or its adapter is missing, so waits can poll this
        // early.
        if (list == null || list.getAdapter() == null) {
            return rows;
        }
        // Measuring and laying out at 1000 by 10000 makes the RecyclerView create children for the
        // rows that fit. Only those children are returned, unlike a bind of every position.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static Date hoursAhead(int hours) {
        // The long literal keeps the product in long. In int, 600 hours would already overflow,
        // since 600 × 3,600,000 is above 2,147,483,647.
        return new Date(System.currentTimeMillis() + hours * 3600000L);
    }

    private static long at(Calendar day, int hour, int minute) {
        // Works on a clone, so the caller's day is left unchanged. Seconds and milliseconds are
        // zeroed so results compare exactly with slot starts.
        Calendar time = (Calendar) day.clone();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }

    private static SessionType sessionOf(int minutes) {
        // Builds the session type from JSON with id 21, as PRIVATE_SESSION, and the given
        // defaultTimeLength as the slot length.
        return com.galrelor.android.util.AuthUtils.fromJson("{\"id\":21,\"name\":\"Private Session\",\"defaultTimeLength\":" + minutes + "}", SessionType.class);
    }

    private static List<Long> startsOf(List<ScheduleItem> slots) {
        List<Long> starts = new ArrayList<>();
        for (ScheduleItem slot : slots) {
            // Slot starts in list order, in epoch milliseconds, to compare with at() values.
            starts.add(slot.getStartDateTime().getTime());
        }
        return starts;
    }
}
