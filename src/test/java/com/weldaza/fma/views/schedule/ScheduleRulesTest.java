/*
 * Exercises schedule rules directly on presenters, adapters and domain objects rather than through
 * the screens. It covers how a class's status id changes once a payment status is applied, and
 * which classes and enrollments a presenter loads for a given date. It also covers the booking
 * presenter's loading flag, the recurring booking flow and recurring date generation. Each test
 * gets a fresh server and a started main screen from setUp, and its presenters share that screen's
 * session. The load and bookingPresenter helpers wire listeners that record what comes back, then
 * poll with waitFor until the asynchronous work reports.
 */
package com.weldaza.fma.views.schedule;

import static com.weldaza.fma.AppTestSupport.freshServer;
import static com.weldaza.fma.AppTestSupport.signIn;
import static com.weldaza.fma.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.galrelor.android.util.AuthUtils;
import com.galrelor.domain.ClassPaymentStatus;
import com.galrelor.domain.FavoriteClass;
import com.weldaza.fma.PlayServicesPresent;
import com.weldaza.fma.SignInScreens;
import com.weldaza.fma.domain.view.ClassBookingPresenter;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.views.schedule.adapters.ClassScheduleAdapter;
import com.weldaza.fma.views.schedule.adapters.ScheduleAdapter;
import com.weldaza.fma.views.schedule.adapters.contract.ScheduleView;
import com.weldaza.fma.views.schedule.adapters.lists.MultidayEnrollmentAdapter;
import com.weldaza.fma.views.schedule.adapters.presenters.ScheduleClassesPresenter;
import com.weldaza.fma.views.schedule.adapters.presenters.SchedulePresenter;
import com.weldaza.fma.views.schedule.adapters.segments.ClassSegmentsAdapter;
import com.weldaza.hardcorepilates.R;
import com.weldaza.stubserver.StudioState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * The rules the schedule rests on, against the stand-in server after the app's start: the status
 * of a class once its payment status is known, and the date windows the schedule and its bookings use.
 * (The account checks before a booking are in ScheduleTest, driven through the class screen.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class ScheduleRulesTest {

    private Activity activity;
    private AppSession session;
    private StudioState server;

    @Before
    public void setUp() {
        // The server is set up before the main screen opens, so the start loads this test's data
        // and changes from earlier tests cannot carry over.
        server = freshServer();
        // The start loads the gym and its settings into the session, as the schedule has them.
        activity = SignInScreens.openMainScreen();
        // Fetched after the start, so the session already holds what the start loaded; every
        // presenter built in these tests uses it.
        session = AppSession.getInstance(activity);
    }

    /** Midnight at the start of the day the given number of days from today. */
    private static Calendar day(int days) {
        Calendar day = Calendar.getInstance();
        // Days are added before the time fields are cleared, so day(0) is today's midnight and
        // day(1) tomorrow's; Calendar rolls months and years over, so day(1) on the last day of a
        // month is the 1st of the next.
        day.add(Calendar.DATE, days);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /** Loads the presenter's day (or range) and returns the adapter it hands the view. */
    private RecyclerView.Adapter<?> load(SchedulePresenter<?> presenter, Date date) {
        // A one-element array lets the anonymous view, which can only capture effectively final
        // locals, hand the adapter back to this method.
        RecyclerView.Adapter<?>[] loaded = new RecyclerView.Adapter<?>[1];
        presenter.setView(new ScheduleView() {
            @Override
            public void onItemsLoaded(SchedulePresenter<?> from, RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
                loaded[0] = adapter;
            }

            @Override
            public void onLoadError(SchedulePresenter<?> from, String message) {
                // A load error becomes an assertion error carrying the presenter's message.
                throw new AssertionError(message);
            }
        });
        // The view is set before the date and the load, so the callback is in place by the time
        // results arrive.
        presenter.setDate(date);
        presenter.load();
        // Polls until the view has been handed an adapter; a presenter that never calls
        // onItemsLoaded leaves waitFor to give up.
        waitFor("the schedule", () -> loaded[0] != null);
        return loaded[0];
    }

    private static List<Integer> classIds(ScheduleAdapter adapter) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Positions whose item is null are skipped, so only rows that carry a class add an id.
            if (adapter.getItem(i) != null) {
                ids.add(adapter.getItem(i).getId());
            }
        }
        return ids;
    }

    /**
     * A class booking presenter whose listener records what it hears and, as the recurring
     * booking screen does, books once the account checks ask for it.
     */
    private ClassBookingPresenter bookingPresenter(List<String> heard) {
        // An array again, so the proxy's handler can reach the presenter it is itself passed into.
        ClassBookingPresenter[] presenter = new ClassBookingPresenter[1];
        // The listener is a dynamic proxy for ClassBookingListener: each callback, whatever its
        // name, is appended to heard in call order and answered with null, so tests can assert the
        // exact sequence.
        presenter[0] = new ClassBookingPresenter(null, session, (ClassBookingPresenter.ClassBookingListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ClassBookingPresenter.ClassBookingListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName());
                    // When the account checks report ready, booking is started from inside that
                    // callback, so onReadyToBook is always recorded before any booking result.
                    if ("onReadyToBook".equals(method.getName())) {
                        presenter[0].startBooking();
                    }
                    return null;
                }));
        // init runs before the presenter is handed out, since tests call it straight away.
        presenter[0].init();
        return presenter[0];
    }

    private static List<String> schedules(RecyclerView.Adapter<?> adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Cast to ClassScheduleAdapter because only enrollment loads are passed here; null
            // items are skipped as in classIds.
            ClassSchedule schedule = ((ClassScheduleAdapter) adapter).getItem(i);
            if (schedule != null) {
                names.add(schedule.getName());
            }
        }
        return names;
    }

    @Test
    public void aPaymentStatusThatAsksForPaymentTurnsABookableOrFullClassIntoPaymentRequired() {
        // Each object is built from JSON, so only the fields named are set.
        ClassPaymentStatus required = AuthUtils.fromJson("{\"paymentRequired\":true}", ClassPaymentStatus.class);
        FavoriteClass bookable = AuthUtils.fromJson("{\"status\":{\"id\":1}}", FavoriteClass.class);
        // An empty payment status leaves status 1 as it was, while the one asking for payment
        // turns it into 8.
        bookable.updateClassStatusWithPaymentStatus(AuthUtils.fromJson("{}", ClassPaymentStatus.class));
        assertEquals(1, bookable.getStatus().getId());
        bookable.updateClassStatusWithPaymentStatus(required);
        assertEquals(8, bookable.getStatus().getId());
        // The same payment status leaves status 13 unchanged.
        FavoriteClass waitlisted = AuthUtils.fromJson("{\"status\":{\"id\":13}}", FavoriteClass.class);
        waitlisted.updateClassStatusWithPaymentStatus(required);
        assertEquals(13, waitlisted.getStatus().getId());
        // Status 6 becomes 17, and isWaitlistable is true both before and after, so the change
        // keeps the class waitlistable.
        FavoriteClass full = AuthUtils.fromJson("{\"status\":{\"id\":6}}", FavoriteClass.class);
        assertTrue(full.isWaitlistable());
        full.updateClassStatusWithPaymentStatus(required);
        assertEquals(17, full.getStatus().getId());
        assertTrue(full.isWaitlistable());
        // isFull separates 6 from 5: 6 is waitlistable yet not full, while 5 is full.
        assertFalse(AuthUtils.fromJson("{\"status\":{\"id\":6}}", FavoriteClass.class).isFull());
        assertTrue(AuthUtils.fromJson("{\"status\":{\"id\":5}}", FavoriteClass.class).isFull());
    }

    @Test
    public void theScheduleLoadsWholeDaysAndEnrollmentsFromTheDayOn() {
        // Late in the day after tomorrow, both class lists show that whole day and no other.
        Calendar late = day(2);
        // 23:30 checks that a late time of day still yields that whole day, not a window starting
        // at the time given.
        late.set(Calendar.HOUR_OF_DAY, 23);
        late.set(Calendar.MINUTE, 30);
        MBOTab classes = new MBOTab(ScheduleFragment.TAB_CLASSES);
        // The segments adapter and the classes presenter get the same tab and date and must agree
        // on classes 304 and 308 in the same order.
        assertEquals(List.of(304, 308), classIds((ScheduleAdapter) load(new ClassSegmentsAdapter(activity, session, classes), late.getTime())));
        assertEquals(List.of(304, 308), classIds((ScheduleAdapter) load(new ScheduleClassesPresenter(activity, session, classes), late.getTime())));
        Calendar early = day(1);
        // Tomorrow at midnight yields only 303, so neither loader reaches into the following day.
        assertEquals(List.of(303), classIds((ScheduleAdapter) load(new ClassSegmentsAdapter(activity, session, classes), early.getTime())));

        // Enrollments with sessions from the day on: the workshop (days 8 to 10) from today and
        // from its last day, not from the day after.
        MBOTab enrollments = new MBOTab(ScheduleFragment.TAB_ENROLLMENTS);
        assertEquals(List.of("Reformer Foundations Workshop"), schedules(load(new MultidayEnrollmentAdapter(activity, session, enrollments), day(0).getTime())));
        // Loaded from day 10, the workshop's last day, it is still listed; loaded from day 11,
        // nothing is.
        ClassScheduleAdapter lastDay = (ClassScheduleAdapter) load(new MultidayEnrollmentAdapter(activity, session, enrollments), day(10).getTime());
        assertEquals(List.of("Reformer Foundations Workshop"), schedules(lastDay));
        // The item at position 1 holds the workshop with all three of its sessions.
        assertEquals(3, lastDay.getItem(1).getClasses().size());
        assertEquals(List.of(), schedules(load(new MultidayEnrollmentAdapter(activity, session, enrollments), day(11).getTime())));
    }

    @Test
    public void theClassScreenPresenterIsLoadingWhileItsCancelCheckOrALoadRuns() {
        // Signed in first, since both the cancel check and the class load are made for the
        // account.
        signIn();
        List<String> heard = new ArrayList<>();
        ClassBookingPresenter presenter = bookingPresenter(heard);
        // The booked class's cancel check (tomorrow's visit), then the class's load.
        presenter.loadCancelStatus(7003, 5731, null);
        // The flag is raised as soon as the call returns, before any reply, and is cleared when
        // the cancel check completes.
        assertTrue(presenter.isLoading());
        waitFor("the cancel check", () -> !presenter.isLoading());
        // A second load on the same presenter raises the flag again; hearing showPaidClasses marks
        // its end, and by then the flag is down.
        presenter.loadFavoriteClasses(303);
        assertTrue(presenter.isLoading());
        waitFor("the class", () -> heard.contains("showPaidClasses"));
        assertFalse(presenter.isLoading());
    }

    @Test
    public void recurringBookingOfAnInstructorsClassesBooksThem() {
        signIn();
        List<String> heard = new ArrayList<>();
        // Priya's Stretch & Restore five days on, at 10:00.
        Calendar classStart = day(5);
        classStart.set(Calendar.HOUR_OF_DAY, 10);
        // Day 5 at 10:00 is the only start date passed, and the range runs from today to day 7.
        bookingPresenter(heard).loadClasses(session, List.of(classStart.getTime()), day(0).getTime(), day(7).getTime(), 33, 103);
        // Waits for either outcome, so a failed booking ends the wait and the next assertion shows
        // what was heard.
        waitFor("the booking", () -> heard.contains("onClassesBooked") || heard.contains("showLoadError"));

        // Exactly two callbacks, in order: the ready check, which the proxy turns into
        // startBooking, then the booking result.
        assertEquals(List.of("onReadyToBook", "onClassesBooked"), heard);
        // The server's visits for that client then include class 307.
        assertTrue(server.getVisits("100015").stream().anyMatch(visit -> visit.classId == 307));
    }

    @Test
    public void recurringBookingDatesFallOnTheChosenWeekdaysUpToTheEndDay() throws Exception {
        // A schedule at 7:00; from a Wednesday, Mondays every two weeks until 35 days later, and
        // Wednesdays every week for a week (the end day counts).
        Calendar wednesday = new GregorianCalendar(2031, Calendar.JANUARY, 1);
        // Formatted with the default time zone's offset, so the parsed start is 07:00 local time
        // on 1 January.
        String seven = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new GregorianCalendar(2031, Calendar.JANUARY, 1, 7, 0).getTime());
        ClassSchedule schedule = AuthUtils.fromJson("{\"startTime\":\"" + seven + "\"}", ClassSchedule.class);
        // Cloned so moving the end day leaves the start untouched.
        Calendar end = (Calendar) wednesday.clone();
        end.add(Calendar.DATE, 35);
        // %ta gives the default locale's short weekday name, the form in which the chosen days are
        // passed; 6 January is the Monday after the start.
        String monday = String.format("%ta", new GregorianCalendar(2031, Calendar.JANUARY, 6).getTime());
        String weeks = activity.getString(R.string.class_signup_weeks);
        // One chosen weekday, a step of 2, enabled, in the app's weeks unit. From Wednesday 1
        // January to 5 February this yields Mondays 6 January, 20 January and 3 February, each at
        // the schedule's 07:00, with 13 and 27 January skipped by the two-week step.
        List<Date> dates = ClassBookingPresenter.generateBookingDates(new String[]{monday}, "2", new boolean[]{true}, weeks,
                schedule, wednesday.getTime(), end.getTime());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        List<String> shown = new ArrayList<>();
        for (Date date : dates) {
            shown.add(format.format(date));
        }
        assertEquals(List.of("2031-01-06 07:00", "2031-01-20 07:00", "2031-02-03 07:00"), shown);

        Calendar weekLater = (Calendar) wednesday.clone();
        weekLater.add(Calendar.DATE, 7);
        String wednesdayName = String.format("%ta", wednesday.getTime());
        // Wednesdays every week from 1 to 8 January: both the start day and the end day are
        // included, giving 2 dates.
        assertEquals(2, ClassBookingPresenter.generateBookingDates(new String[]{wednesdayName}, "1", new boolean[]{true}, weeks,
                schedule, wednesday.getTime(), weekLater.getTime()).size());
    }
}
