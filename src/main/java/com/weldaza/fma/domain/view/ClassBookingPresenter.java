/*
 * Drives class booking, waitlisting, cancellation, favorite-class and schedule loading, and self
 * sign-in for a fragment. It reports results through ClassBookingListener and logs booking and
 * cancellation outcomes to AnalyticsTracker. Each action sets the loading flag and stores its
 * pending request in a field; the success or error handler clears loading and calls the listener
 * if one is attached. Booking takes two steps: bookClasses or setBookingTarget stores either a
 * multi-class request or a single class instance id and calls startVerification, and startBooking
 * later executes whichever is stored, preferring the multi-class request. loadClasses can chain
 * into bookClasses by filtering loaded classes against dates built by generateBookingDates and
 * checked with matchesAnyDate.
 */
package com.weldaza.fma.domain.view;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.data.api.request.AddClientsToClassesRequest;
import com.weldaza.fma.data.api.request.GetClassScheduleRequest;
import com.weldaza.fma.data.api.request.GetClassesRequest;
import com.weldaza.fma.data.api.request.UpdateClientVisitsRequest;
import com.weldaza.fma.errors.ErrorMessage;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetClassScheduleResponse;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.UpdateClientVisitsResponse;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.hardcorepilates.R;
import com.galrelor.converters.DomainConverter;
import com.galrelor.android.util.api.request.ApiRequest;
import com.galrelor.data.session.SessionManager;
import com.galrelor.data.api.request.ApiRequestManager;
import com.galrelor.domain.ClassPaymentStatus;
import com.galrelor.domain.ClassTypeObject;
import com.galrelor.domain.FavoriteClass;
import com.galrelor.domain.Visit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Presenter for class booking.
 */
public class ClassBookingPresenter extends CreateAccountFlowDomain<AddClientsToClassesResponse, ClassBookingPresenter.ClassBookingListener> {

    /**
     * Pending requests are kept between issue and completion. loadFavoriteClasses, loadClasses and
     * selfSignIn each cancel their own still-pending request before starting another.
     */
    private AddClientsToClassesRequest addClientsRequest;
    private ApiRequest<Void> bookingRequest;
    private GetClassesRequest classesRequest;
    private ApiRequest<Void> cancelVisitRequest;
    private ApiRequest<Void> cancelEnrollmentRequest;
    private ApiRequest<FavoriteClass[]> favoriteClassesRequest;
    private ApiRequest<ClassPaymentStatus> paymentStatusRequest;
    private UpdateClientVisitsRequest visitUpdateRequest;
    private GetClassScheduleRequest classScheduleRequest;

    /**
     * Single class instance to book when no multi-class request is stored. Null means there is no
     * target, and startBooking then reports a retry error. It is cleared after either outcome of
     * the single booking.
     */
    private Integer classInstanceId;
    /**
     * Chooses the waitlist call over the direct class call for the single target, and is reset to
     * false together with classInstanceId.
     */
    private boolean waitlisted;

    /**
     * Created on first use by loadCancelStatus and dropped in detach. While its load is in
     * progress, isLoading reports true.
     */
    private VisitCancelPresenter cancelStatusPresenter;

    public ClassBookingPresenter(Fragment fragment, AppSession appSession, ClassBookingListener listener) {
        super(fragment, appSession, listener);
    }

    /**
     * Validates a class against a list of dates.
     *
     * @param classData the class to validate.
     * @param dates     the dates of any desired classes.
     * @return true if the class matches any date in the desired dates collection.
     */
    public static boolean matchesAnyDate(ClassData classData, List<Date> dates) {
        // Seconds and milliseconds are zeroed so matching works at minute precision. For example,
        // a class starting at 09:30:45.120 becomes 09:30:00.000 and matches a requested date of
        // exactly 09:30:00.000 on the same day, but not one at 09:31.
        Date date = classData.getStartDateTime();
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date classDate = cal.getTime();

        boolean match = false;

        // Each candidate must be exactly equal as a Date. An empty list returns false, and the
        // loop stops at the first match.
        for (Date d : dates) {
            match |= classDate.equals(d);

            if (match) {
                break;
            }
        }

        return match;
    }

    /**
     * Builds the booking dates for the selected weekdays between bookingStartDate and the end of
     * bookingEndDate, at the schedule's hour and minute. daysSelected must be at least as long
     * as daysStrings, and everyDropDownString must parse as an integer. The result is grouped by
     * weekday in daysStrings order, not sorted by time.
     */
    public static List<Date> generateBookingDates(String[] daysStrings, String everyDropDownString, boolean[] daysSelected, String weeksString,
                                                  final ClassSchedule classSchedule, final Date bookingStartDate, Date bookingEndDate) {
        List<Date> bookingDates = new ArrayList<>();

        // c walks forward through candidate dates, classTimeCal supplies the hour and minute, and
        // bookingEndCal is the inclusive upper bound.
        Calendar c = new GregorianCalendar();
        Calendar classTimeCal = new GregorianCalendar();
        CalendarHelper.clearTime(classTimeCal);
        Calendar bookingEndCal = new GregorianCalendar();
        bookingEndCal.setTime(bookingEndDate);
        // Moving the bound to the end of its day lets a class on the last day be included whatever
        // its time.
        CalendarHelper.setToEndOfDay(bookingEndCal);
        // With no start time, the hour and minute come from classTimeCal as left by clearTime.
        if (classSchedule.getStartTime() != null) {
            classTimeCal.setTime(classSchedule.getStartTime());
        }

        // Integer.valueOf throws NumberFormatException if the drop-down text is not an integer.
        final int weeks = Integer.valueOf(everyDropDownString);
        // When weeksString equals this resource string, the step is weeks weeks; any other value
        // steps weeks * 4 weeks. For example, "2" gives every 2 weeks or every 8 weeks.
        final String every = Application.getInstance().getString(R.string.class_signup_weeks);

        //Build the list of days we are going to book based on the checkboxes
        int bookDaysSize = 0;
        // Selected day names are packed to the front in daysStrings order, then copied into an
        // exact-length array. For example, {Mon, Tue, Wed} with selections {true, false, true}
        // gives {Mon, Wed}.
        String[] presortedBookDays = new String[daysStrings.length];
        for (int i = 0; i < daysStrings.length; i++) {
            if (daysSelected[i]) {
                presortedBookDays[bookDaysSize] = daysStrings[i];
                bookDaysSize++;
            }
        }
        String[] bookDayStrings = new String[bookDaysSize];
        System.arraycopy(presortedBookDays, 0, bookDayStrings, 0, bookDayStrings.length);

        // iterate over days in bookDays and collect the dates to book
        for (String bookString : bookDayStrings) {
            //Set the time to midnight to clear old time data
            c.setTime(bookingStartDate);
            CalendarHelper.clearTime(c);
            c.set(Calendar.HOUR_OF_DAY, classTimeCal.get(Calendar.HOUR_OF_DAY));
            c.set(Calendar.MINUTE, classTimeCal.get(Calendar.MINUTE));

            // Each weekday restarts from bookingStartDate, so all dates for one weekday are added
            // before the next weekday's. If bookingStartDate already falls on the weekday, that
            // day is used.
            advanceToWeekday(c, bookString);

            // Trace: with a start on Monday the 1st, an end on Monday the 15th, Tue selected and a
            // one-week step, c goes to Tue 2nd, then 9th, then 16th. The 16th is past the end, so
            // two dates are added.
            while (c.compareTo(bookingEndCal) <= 0) {

                bookingDates.add(c.getTime());

                if (every.equals(weeksString)) {
                    c.add(Calendar.WEEK_OF_YEAR, weeks);
                } else {
                    c.add(Calendar.WEEK_OF_YEAR, weeks * 4);
                }

            }
        }
        return bookingDates;
    }

    /**
     * The weekday strings must equal, ignoring case, the abbreviated day name that %ta produces
     * for the default locale; the calendar moves one day at a time until they do.
     */
    private static void advanceToWeekday(Calendar calendar, String weekday) {
        while (!String.format("%ta", calendar.getTime()).equalsIgnoreCase(weekday)) {
            calendar.add(Calendar.DATE, 1);
        }
    }

    @Override
    public void detach() {
        super.detach();

        // Drops the cancel status presenter so the next loadCancelStatus builds a new one.
        if (cancelStatusPresenter != null) {
            cancelStatusPresenter.reset();
            cancelStatusPresenter = null;
        }
    }

    @Override
    public boolean isLoading() {
        // Loading covers both the base presenter's own requests and a cancel-status load still in
        // progress.
        return super.isLoading() || (cancelStatusPresenter != null && cancelStatusPresenter.isInProgress());
    }

    /**
     * Reuses one VisitCancelPresenter across calls and replaces its listener each time, so results
     * go to the latest caller.
     */
    public void loadCancelStatus(long visitId, int siteId, VisitCancelPresenter.VisitCancelListener listener) {
        if (cancelStatusPresenter == null) {
            cancelStatusPresenter = new VisitCancelPresenter();
        }
        cancelStatusPresenter.setListener(listener);
        cancelStatusPresenter.loadCancelStatus(visitId, siteId);
    }

    @Override
    protected void performBooking() {
        // Nothing is sent here. Loading is cleared and onReadyToBook signalled, and startBooking
        // executes the stored booking.
        setLoading(false);
        if (getListener() != null) {
            getListener().onReadyToBook();
        }
    }

    /**
     * A stored multi-class request always wins. Only when none is stored does it book the single
     * classInstanceId, either onto the waitlist or into the class.
     */
    public void startBooking() {
        setLoading(true);
        if (addClientsRequest != null) {
            addClientsRequest.execute();
        }
        // If the booking target is set, use it to start booking
        else if (classInstanceId != null) {
            String siteId = getAppSession().getGym().getSiteid();
            if (waitlisted) {
                bookingRequest = ApiRequestManager.getInstance().getClassRequests().addClientToWaitlist(siteId, classInstanceId, this::onWaitlistBooked, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Tracked before classInstanceId is reset, so the failure event still
                        // carries the id.
                        AnalyticsTracker.getInstance().trackEvent("(Booking) | Booked",
                                "Booking Type", "Class",
                                "Booking status", "Failed",
                                "Class Instance ID", classInstanceId,
                                "Is waitlist", true,
                                "Error", true);

                        // Clearing the target means a retry must call setBookingTarget again,
                        // otherwise startBooking reports the retry error.
                        classInstanceId = null;
                        waitlisted = false;
                        bookingRequest = null;
                        setLoading(false);
                        if (getListener() != null) {
                            getListener().onError(error);
                        }
                    }
                });
            } else {
                bookingRequest = ApiRequestManager.getInstance().getClassRequests().addClientToClass(siteId, classInstanceId, this::onBooked, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AnalyticsTracker.getInstance().trackEvent("(Booking) | Booked",
                                "Booking Type", "Class",
                                "Booking status", "Failed",
                                "Class Instance ID", classInstanceId,
                                "Is waitlist", false,
                                "Error", true);
                        // Same reset as the waitlist failure path, so both single-target outcomes
                        // leave no target behind.
                        bookingRequest = null;
                        classInstanceId = null;
                        waitlisted = false;
                        setLoading(false);
                        if (getListener() != null) {
                            getListener().onError(error);
                        }
                    }
                });
            }
        }
        // If the target was never set, give the user an error message
        else {
            setLoading(false);
            if (getListener() != null) {
                ErrorMessage error = new ErrorMessage(Application.getInstance().getString(R.string.retry));
                getListener().onError(error);
            }
        }
    }

    private void onWaitlistBooked(Void aVoid) {
        // The id is copied before the fields are cleared because both the listener and the
        // analytics event need it after the reset.
        Integer previousClassInstanceId = classInstanceId;
        bookingRequest = null;
        classInstanceId = null;
        waitlisted = false;
        setLoading(false);
        if (getListener() != null) {
            getListener().onWaitlisted(previousClassInstanceId);
        }

        AnalyticsTracker.getInstance().trackEvent("(Booking) | Booked",
                "Booking Type", "Class",
                "Booking status", "Success",
                "Class Instance ID", previousClassInstanceId,
                "Is waitlist", true,
                "Error", false);
    }

    private void onBooked(Void aVoid) {
        // Mirrors onWaitlistBooked, but calls onBooked and logs a non-waitlist event.
        Integer previousClassInstanceId = classInstanceId;
        bookingRequest = null;
        classInstanceId = null;
        waitlisted = false;
        setLoading(false);
        if (getListener() != null) {
            getListener().onBooked(previousClassInstanceId);
        }


        AnalyticsTracker.getInstance().trackEvent("(Booking) | Booked",
                "Booking Type", "Class",
                "Booking status", "Success",
                "Class Instance ID", previousClassInstanceId,
                "Is waitlist", false,
                "Error", false);
    }

    public void cancelVisit(final int visitId) {
        String siteId = getAppSession().getGym().getSiteid();
        setLoading(true);
        // Removes a waitlist entry by visit id. The request result carries no value, so the
        // lambdas capture visitId for both handlers to report.
        cancelVisitRequest = ApiRequestManager.getInstance().getClassRequests().removeClientFromWaitlist(siteId, visitId, (aVoid) -> this.onCancelVisitSuccess(visitId, aVoid), (error) -> this.onCancelVisitError(visitId, error));
    }

    private void onCancelVisitSuccess(int visitId, Void value) {
        cancelVisitRequest = null;
        setLoading(false);
        if (getListener() != null) {
            getListener().onVisitCancelled();
        }
        // classInstanceId here is whatever single target is currently stored, and is null when
        // none is set.
        AnalyticsTracker.getInstance().trackEvent("(Booking) | Cancelled",
                "Booking Type", "Class",
                "Class Instance ID", classInstanceId,
                "Class Visit ID", visitId,
                "Is waitlist", true,
                "Error", false);
    }

    private void onCancelVisitError(final int visitId, VolleyError error) {
        cancelVisitRequest = null;
        setLoading(false);
        if (getListener() != null) {
            // Waitlist cancel errors go to showCancelError, while enrollment cancel errors go to
            // showScheduleError.
            getListener().showCancelError(error);
        }
        AnalyticsTracker.getInstance().trackEvent("(Booking) | Cancelled",
                "Booking Type", "Class",
                "Class Instance ID", classInstanceId,
                "Class Visit ID", visitId,
                "Is waitlist", true,
                "Error", true);
    }

    /**
     * On success lateCancel is passed unchanged to the listener's onEnrollmentCancelled.
     */
    public void cancelEnrollment(long visitId, final boolean lateCancel) {
        // The site id comes from the application-wide session, not from getAppSession as in the
        // other calls.
        String siteId = Application.getInstance().getSession().getGym().getSiteid();
        setLoading(true);
        // The long visit id is narrowed to int for the request, so only ids within int range pass
        // through unchanged.
        cancelEnrollmentRequest = ApiRequestManager.getInstance()
                .getClassRequests()
                .removeClientFromClass((int) visitId, siteId, (aVoid) -> this.onCancelEnrollmentSuccess(lateCancel, visitId, aVoid), (error) -> this.onCancelEnrollmentError(visitId, error));
    }

    private void onCancelEnrollmentSuccess(boolean lateCancel, long visitId, Void value) {
        cancelEnrollmentRequest = null;
        setLoading(false);
        if (getListener() != null) {
            // lateCancel comes from the caller and is not derived from the server result.
            getListener().onEnrollmentCancelled(lateCancel);
        }
        AnalyticsTracker.getInstance().trackEvent("(Booking) | Cancelled",
                "Booking Type", "Class",
                "Class Instance ID", classInstanceId,
                "Class Visit ID", visitId,
                "Is waitlist", false,
                "Error", false);
    }

    private void onCancelEnrollmentError(final long visitId, VolleyError error) {
        cancelEnrollmentRequest = null;
        setLoading(false);
        if (getListener() != null) {
            getListener().showScheduleError(error);
        }
        AnalyticsTracker.getInstance().trackEvent("(Booking) | Cancelled",
                "Booking Type", "Class",
                "Class Instance ID", classInstanceId,
                "Class Visit ID", visitId,
                "Is waitlist", false,
                "Error", true);
    }

    public void bookClasses(final Integer[] classIds, final boolean waitlisted, final boolean sendConfirmation) {
        setLoading(true);
        // The request is only built here; startBooking executes it. A single target left
        // from setBookingTarget is ignored while this request is set.
        addClientsRequest = new AddClientsToClassesRequest(classIds,
                waitlisted,
                sendConfirmation,
                (error) -> this.onBookClassesError(classIds, waitlisted, error),
                (value) -> this.onBookClassesSuccess(classIds, waitlisted, value));

        startVerification();
    }

    private void onBookClassesError(final Integer[] classIds, final boolean waitlisted, VolleyError error) {
        addClientsRequest = null;
        setLoading(false);
        if (getListener() != null) {
            getListener().onError(error);
        }

        // One failure event is logged per requested id; for example, three ids yield three events.
        for (Integer id : classIds) {
            AnalyticsTracker.getInstance().trackEvent("(Booking) | Booked",
                    "Booking Type", "Class",
                    "Booking status", "Failure",
                    "Class Instance ID", id,
                    "Is waitlist", waitlisted,
                    "Error", true);
        }
    }

    private void onBookClassesSuccess(final Integer[] classIds, final boolean waitlisted, AddClientsToClassesResponse value) {
        addClientsRequest = null;
        setLoading(false);
        if (getListener() != null) {
            // The listener receives the ids and flag captured when the request was built, along
            // with the server response.
            getListener().onClassesBooked(classIds, waitlisted, value);
        }

        for (Integer id : classIds) {
            AnalyticsTracker.getInstance().trackEvent("(Booking) | Booked",
                    "Booking Type", "Class",
                    "Booking status", "Success",
                    "Class Instance ID", id,
                    "Is waitlist", waitlisted,
                    "Error", false);
        }
    }

    public void startClientLookup() {
        // Runs the verification step without storing or changing any booking target.
        startVerification();
    }

    public void setBookingTarget(Integer classInstanceId, boolean waitlisted) {
        // Clearing the multi-class request lets this single target be the one startBooking
        // books.
        addClientsRequest = null;
        this.classInstanceId = classInstanceId;
        this.waitlisted = waitlisted;
        startVerification();
    }

    /**
     * Loads favorite classes for the specified class type.
     *
     * @param classTypeId the class type id to load favorite classes for.
     */
    public void loadFavoriteClasses(Integer classTypeId) {
        // A still-pending favorites request is cancelled before the new one is issued.
        if (favoriteClassesRequest != null) {
            favoriteClassesRequest.cancel();
        }

        AppSession session = getAppSession();

        String siteId = session.getGym().getSiteid();
        setLoading(true);
        // The loaded FavoriteClass array is later passed where ClassTypeObject[] is expected,
        // which compiles only because FavoriteClass is a ClassTypeObject subtype.
        favoriteClassesRequest = ApiRequestManager.getInstance().getClassRequests().getFavoriteClasses(siteId, classTypeId, (favoriteClasses) -> this.onFavoriteClassesLoaded(favoriteClasses), (error) -> this.onFavoriteClassesError(error));
    }

    private void onFavoriteClassesLoaded(FavoriteClass[] favoriteClasses) {
        favoriteClassesRequest = null;

        // Only the first class is checked; all of the returned classes are assumed
        // to share the same payment status data
        if (favoriteClasses.length > 0 && favoriteClasses[0].isCrossRegional()) {
            // A logged-out user skips the payment check and gets the classes as loaded. The
            // logged-in path returns early, leaving loading on until onPaymentStatus or
            // onPaymentError clears it.
            if (SessionManager.isUserLoggedIn()) {
                checkPaymentStatus(favoriteClasses);
                return;
            }
        }

        if (getListener() != null) {
            getListener().showPaidClasses(favoriteClasses);
        }
        setLoading(false);
    }

    private void onFavoriteClassesError(VolleyError e) {
        favoriteClassesRequest = null;
        setLoading(false);
        if (getListener() != null) {
            getListener().showLoadError(e);
        }
    }

    /**
     * Initiates a load class request.
     */
    public void loadClassesForType(final ClassTypeObject classTypeObject) {
        Integer classTypeId = classTypeObject.getClassTypeId();
        setLoading(true);
        classScheduleRequest = new GetClassScheduleRequest(classTypeId,
                classTypeObject.getStartDate(),
                classTypeObject.getEndDate(),
                (error) -> this.onClassTypeError(error),
                (response) -> this.onClassScheduleLoaded(response));

        classScheduleRequest.execute();
    }

    private void onClassTypeError(VolleyError error) {
        classScheduleRequest = null;
        setLoading(false);
        if (getListener() != null) {
            getListener().showLoadError(error);
        }
    }

    private void onClassScheduleLoaded(GetClassScheduleResponse response) {
        setLoading(false);

        // A successful response without a schedule is treated like a failed one and shown as the
        // no-classes error.
        if (response.isSuccess() && response.getClassSchedule() != null) {
            if (getListener() != null) {
                getListener().showClassSchedule(response.getClassSchedule());
            }
        } else if (getListener() != null) {
            ErrorMessage e = new ErrorMessage(Application.getInstance().getString(R.string.dialog_no_classes_detected));
            getListener().showLoadError(e);
        }
    }

    /**
     * Initiates a load class request.
     */
    public void loadClasses(final AppSession session,
                            final List<Date> bookingDates,
                            final Date startDate,
                            final Date endDate,
                            final Integer classScheduleId,
                            final Integer instructorId) {

        if (classesRequest != null) {
            classesRequest.cancel();
        }

        //See if we want to exclude workshops
        boolean showWorkshopClasses = false;
        // With no gym or no settings, showWorkshopClasses stays false; otherwise it is the
        // negation of getShowWorkshopsInClassesTab.
        GymSettings tieredSettings = session.getGym() != null ? session.getGym().getSettings() : null;
        if (tieredSettings != null) {
            showWorkshopClasses = !tieredSettings.getShowWorkshopsInClassesTab();
        }

        setLoading(true);
        // bookingDates and instructorId are captured by the success lambda because filtering only
        // happens once the classes arrive.
        classesRequest = new GetClassesRequest(showWorkshopClasses,
                true,
                startDate,
                endDate,
                classScheduleId,
                (error) -> this.onClassesError(error),
                (response) -> this.onClassesLoaded(instructorId, bookingDates, response));

        classesRequest.execute();
    }

    private void onClassesError(VolleyError error) {
        classesRequest = null;
        setLoading(false);
        if (getListener() != null) {
            getListener().showLoadError(error);
        }
    }

    /**
     * Filters the loaded classes, orders them, and books the remaining ids without the waitlist,
     * so loading stays on through the chained bookClasses call.
     */
    private void onClassesLoaded(Integer instructorId, final List bookingDates, GetClassesResponse response) {
        classesRequest = null;

        List<ClassData> classDatas = response.getClasses();
        List<ClassData> resultClassDatas = new ArrayList<>();

        if (classDatas.size() > 0) {
            for (ClassData data : classDatas) {
                // When instructorId is given, only classes taught by that instructor are kept.
                if (instructorId != null && (data.getStaff() == null
                        || !Long.valueOf(instructorId).equals(data.getStaff().getId())))
                    continue;

                if (matchesAnyDate(data, bookingDates)) {
                    resultClassDatas.add(data);
                }
            }
        }

        // Sorted with the response's comparator before ids are extracted, so classIds keeps that
        // order.
        Collections.sort(resultClassDatas, GetClassesResponse.getClassDataComparatorByDate());

        Integer[] classIds = new Integer[resultClassDatas.size()];
        for (int i = 0; i < classIds.length; i++) {
            classIds[i] = resultClassDatas.get(i).getId();
        }

        if (classIds.length > 0) {
            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
            String prefKeyEmailConfirmation = Application.getInstance().getString(R.string.preference_key_email_confirmation);

            // Email confirmation defaults to true when the preference was never set.
            bookClasses(classIds, false, sharedPrefs.getBoolean(prefKeyEmailConfirmation, true));
        } else {
            // With no matching class nothing is booked, and the no-classes error is shown instead.
            ErrorMessage error = new ErrorMessage(Application.getInstance().getString(R.string.dialog_no_classes_detected));
            setLoading(false);
            if (getListener() != null) {
                getListener().showLoadError(error);
            }
        }

    }

    public void selfSignIn(final Visit[] currentVisitsArray) {
        if (visitUpdateRequest != null) {
            visitUpdateRequest.cancel();
        }
        // A null or empty array does nothing beyond cancelling a pending request, and leaves the
        // loading state untouched. Otherwise only the first visit's site visit id is sent.
        if (currentVisitsArray != null && currentVisitsArray.length > 0) {
            setLoading(true);

            long siteVisitId = currentVisitsArray[0].getSiteVisitId();
            visitUpdateRequest = new UpdateClientVisitsRequest(siteVisitId,
                    (error) -> this.onSelfSignInError(error),
                    (response) -> this.onSelfSignInResponse(response));
            visitUpdateRequest.execute();
        }
    }

    private void onSelfSignInError(VolleyError error) {
        setLoading(false);
        if (getListener() != null) {
            getListener().showSignInError(error);
        }
        AnalyticsTracker.getInstance().trackEvent("(Booking) | Self sign in",
                "Error", true);
    }

    private void onSelfSignInResponse(UpdateClientVisitsResponse response) {
        setLoading(false);

        if (response.isSuccess()) {

            // On success, only the first returned visit is converted to a domain Visit and shown.
            com.weldaza.fma.model.Visit firstVisit = response.getVisits().get(0);

            if (getListener() != null) {
                Visit newVisit = DomainConverter.convertVisit(firstVisit);
                getListener().showVisit(newVisit);
            }
        } else if (getListener() != null) {
            getListener().showSignInError(new ErrorMessage());
        }
        // The error flag is the inverse of the success flag, so an event is logged for both
        // outcomes.
        AnalyticsTracker.getInstance().trackEvent("(Booking) | Self sign in",
                "Error", !response.isSuccess());
    }

    private void checkPaymentStatus(final ClassTypeObject[] resultClasses) {
        // Only the first class is sent for the payment status lookup.
        paymentStatusRequest = ApiRequestManager.getInstance()
                .getClassRequests()
                .getClassPaymentStatus(resultClasses[0],
                        (paymentStatus -> this.onPaymentStatus(resultClasses, paymentStatus)),
                        (error) -> this.onPaymentError(error));
    }

    private void onPaymentStatus(final ClassTypeObject[] resultClasses, ClassPaymentStatus paymentStatus) {
        paymentStatusRequest = null;

        // Only the first element is updated with the status, but the whole array is passed to the
        // listener.
        resultClasses[0].updateClassStatusWithPaymentStatus(paymentStatus);
        setLoading(false);
        if (getListener() != null) {
            getListener().showPaidClasses(resultClasses);
        }
    }

    private void onPaymentError(VolleyError error) {
        paymentStatusRequest = null;
        setLoading(false);
        if (getListener() != null) {
            getListener().showLoadError(error);
        }
    }

    /**
     * Callbacks for each outcome above. onBooked and onWaitlisted receive the Integer id unboxed
     * to long.
     */
    public interface ClassBookingListener extends CreateAccountFlowDomain.CreateAccountFlowListener {
        void onEnrollmentCancelled(boolean lateCancel);

        void showCancelError(Exception error);

        void showScheduleError(Exception error);

        void showLoadError(Exception error);

        void showSignInError(Exception error);

        void onVisitCancelled();

        void showClassSchedule(ClassSchedule schedule);

        void onClassesBooked(Integer[] classIds, boolean waitlisted, AddClientsToClassesResponse value);

        void onBooked(long specificId);

        void onWaitlisted(long specificId);

        void showPaidClasses(ClassTypeObject[] array);

        void showVisit(Visit newVisit);

        void onReadyToBook();
    }
}
