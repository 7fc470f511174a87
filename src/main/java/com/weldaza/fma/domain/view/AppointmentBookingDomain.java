/*
 * Books and cancels appointments for a schedule item, on top of the account flow inherited from
 * CreateAccountFlowDomain. bookWithResource prepares a resources request and starts verification.
 * Once the parent's resolveClientResult finds the account ready, it calls performBooking, which
 * runs that request. Its response supplies the first resource id for the booking request, and each
 * outcome becomes a listener callback plus analytics events. Booking and cancellation share one
 * request field, so starting either cancels a pending one. Session times load through a separate
 * request, and every handler clears its field and the loading flag before it calls the listener.
 */
package com.weldaza.fma.domain.view;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;

import com.weldaza.fma.Application;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.errors.ErrorMessage;
import com.weldaza.fma.data.remote.request.AppointmentRequest;
import com.weldaza.fma.data.remote.request.ResourcesRequest;
import com.weldaza.fma.data.remote.request.SessionTimesRequest;
import com.weldaza.fma.model.AddOrUpdateAppointmentsResponse;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.GetActiveSessionTimesResponse;
import com.weldaza.fma.model.GetResourcesResponse;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.Time;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.hardcorepilates.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Domain that implements booking an appointment
 */
public class AppointmentBookingDomain extends CreateAccountFlowDomain<AddOrUpdateAppointmentsResponse, AppointmentBookingDomain.AppointmentBookingListener> {

    /**
     * Non-null only while a session-times request is pending; both of its handlers reset it to
     * null, and loadSessionTimes cancels any earlier one before replacing it.
     */
    private SessionTimesRequest sessionTimesRequest;
    /**
     * Holds the single in-flight booking or cancellation request; each of its handlers sets it
     * back to null before notifying the listener.
     */
    private AppointmentRequest appointmentRequest;
    /**
     * Created lazily by checkAvailability and reused across checks; while it is in progress,
     * isLoading reports true.
     */
    private VisitCancelPresenter visitCancelPresenter;
    /**
     * Set by loadResources and executed only by performBooking; both of its handlers clear it, so
     * every booking attempt needs a fresh bookWithResource call.
     */
    private ResourcesRequest resourcesRequest;

    /**
     * The parent's detach sets the listener to null, so every call below goes through getListener
     * with a null check.
     */
    public interface AppointmentBookingListener extends CreateAccountFlowDomain.CreateAccountFlowListener {

        /**
         * If sessions times have loaded.
         */
        void onSessionTimesLoaded(List<Time> sessionTimes);

        /**
         * If there was an error loading session times.
         *
         * @param exception the error
         */
        void onSessionTimesError(Exception exception);

        /**
         * If an appointment was booked.
         *
         * @param appointment the booked appointment
         */
        void onAppointmentBooked(Appointment appointment);

        /**
         * Request payment be made
         *
         * @param appointment
         */
        void onPaymentRequired(Appointment appointment);

        /**
         * If there was an error cancelling an appointment
         *
         * @param exception the error
         */
        void onAppointmentCancelError(Exception exception);

        /**
         * If an appointment was cancelled.
         *
         * @param appointment the cancelled appointment
         */
        void onAppointmentCancelled(Appointment appointment);

        /**
         * Used only for the late-cancel warning code, where the listener shows the string resource
         * itself instead of receiving an error.
         */
        void showMessageResource(@StringRes int messageId);
    }

    /**
     * The parent stores the listener and builds its login presenter and create-account domain from
     * the fragment and session.
     */
    public AppointmentBookingDomain(Fragment uiController,
                                    AppSession appSession, AppointmentBookingListener listener) {
        super(uiController, appSession, listener);
    }

    @Override
    public void detach() {
        super.detach();
        // After reset the presenter is dropped, so a later checkAvailability builds a new one;
        // pending appointment or session requests still finish but find no listener.
        if (visitCancelPresenter != null) {
            visitCancelPresenter.reset();
            visitCancelPresenter = null;
        }
    }

    @Override
    public boolean isLoading() {
        // Combines the parent's flag with the cancel-status check, e.g. flag false but a check
        // still running gives true.
        return super.isLoading() ||
                (visitCancelPresenter != null && visitCancelPresenter.isInProgress());
    }

    @Override
    protected void performBooking() {
        // Reached from the parent's flow with loading still true; a null request means
        // bookWithResource was never called or its request was already used.
        if (resourcesRequest != null) {
            setLoading(true);
            resourcesRequest.execute();
        } else {
            // Clears the flag the verification flow left set, then reports the retry text as an
            // error.
            setLoading(false);
            if (getListener() != null) {
                ErrorMessage errorMessage = new ErrorMessage(Application.getInstance()
                        .getString(R.string.retry));
                getListener().onError(errorMessage);
            }
        }
    }

    /**
     * Uses a {@link VisitCancelPresenter} to check whether the visit can be cancelled.
     *
     * @param visit    the Visit to cancel
     * @param listener the listener for when the request of this late cancellation attempt has
     *                 finished.
     */
    public void checkAvailability(Visit visit, VisitCancelPresenter.VisitCancelListener listener) {
        if (visitCancelPresenter == null) {
            visitCancelPresenter = new VisitCancelPresenter();
        }
        // The listener is replaced on each call, so only the latest caller hears the result of a
        // check.
        visitCancelPresenter.setListener(listener);
        // The visit must have a location, since its site id is read here.
        visitCancelPresenter.loadCancelStatus(visit.getId(), visit.getLocation().getSiteId());
    }

    /**
     * Cancels an visit
     *
     * @param visit
     */
    public void cancelAppointment(final Visit visit, final Boolean isLateCancel) {
        requestCancellation(visit, isLateCancel);
    }

    /**
     * Make a request to cancel an appointment visit
     *
     * @param visit
     * @param isLateCancel
     */
    private void requestCancellation(final Visit visit, final Boolean isLateCancel) {
        // Cancels whatever booking or cancellation is still pending before the field is reused.
        if (appointmentRequest != null) {
            appointmentRequest.cancel();
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        String emailConfirmationKey = Application.getInstance().getString(R.string.preference_key_email_confirmation);
        // Defaults to true when the preference has never been written, so confirmation emails are
        // sent unless turned off.
        boolean sendEmail = preferences.getBoolean(emailConfirmationKey, true);

        appointmentRequest = new AppointmentRequest(visit.getAppointmentID(),
                isLateCancel,
                sendEmail,
                error -> {

                    // Failure path: the field and flag are cleared first, so the listener can
                    // start a new request from its callback.
                    appointmentRequest = null;
                    setLoading(false);
                    if (getListener() != null) {
                        getListener().onAppointmentCancelError(error);
                    }
                    AnalyticsTracker.getInstance().trackEvent("(Booking) | Cancelled",
                            new Object[]{"Booking Type", "Appointment",
                            "Appointment ID", visit.getAppointmentID(),
                            "Is late cancel", isLateCancel,
                            "Error", true});

                },
                response -> {
                    appointmentRequest = null;
                    setLoading(false);
                    Map<String, String> analyticsMap = new HashMap<String, String>();
                    analyticsMap.put("appointmentID", String.valueOf(visit.getAppointmentID()));
                    analyticsMap.put("isLateCancel", String.valueOf(isLateCancel));
                    // This properties map goes out as a separate event at the end of the response
                    // handler, whatever the outcome; the error handler above never sends it.
                    analyticsMap.put("API response Status", response.getStatus());

                    if (response.isSuccess()) {
                        if (getListener() != null) {
                            getListener().onAppointmentCancelled(response.getAppointment());
                        }
                        AnalyticsTracker.getInstance().trackEvent("(Booking) | Cancelled",
                                new Object[]{"Booking Type", "Appointment",
                                "Appointment ID", visit.getAppointmentID(),
                                "Is late cancel", isLateCancel,
                                "Error", false});

                    } else {
                        // The response maps its status to a string resource id, and the switch
                        // below compares against those ids.
                        int code = response.getHumanizedMessageResource();

                        String name;
                        // Prefers the session type name from the returned appointment and falls
                        // back to the visit's own name.
                        if (response.getAppointment() != null
                                && response.getAppointment().getSessionType() != null)
                        {
                            name = response.getAppointment().getSessionType().getName();
                        } else {
                            name = visit.getName();
                        }
                        // stays null when the listener shows the message itself
                        String message = null;
                        switch (code) {
                            case (R.string.appointment_no_payment):
                                // Formats the no-payment text with the appointment name.
                                message = Application.getInstance().getString(code, name);
                                break;

                            case (R.string.appointment_error_default):
                                // The default error text takes both the name and the server's
                                // error string.
                                message = Application.getInstance().getString(code, name, response.getErrorString());
                                break;

                            case (R.string.class_error_client_already_booked):
                                message = Application.getInstance().getString(code);
                                break;

                            case (R.string.appointment_late_cancel_no_visits):
                                // The site owner is the gym contact title when the gym and contact
                                // are present, otherwise the app name.
                                AppSession appSession = AppSession.getInstance(Application.getInstance());
                                String siteOwner = (appSession.getGym() != null && appSession.getGym().getContact() != null) ?
                                        appSession.getGym().getContact().getTitle() : Application.getInstance().getString(R.string.app_name);
                                message = Application.getInstance().getString(R.string.appointment_late_cancel_no_visits,
                                        name, siteOwner);
                                break;

                            case (R.string.appointment_invalid_time):
                                message = Application.getInstance().getString(code);
                                break;
                            // The listener shows this warning itself, so message stays null. No
                            // cancel error or failure event is sent; only the properties event
                            // below is.
                            case R.string.appointment_late_cancel_warning_msg:
                                if (getListener() != null) {
                                    getListener().showMessageResource(code);
                                }
                                break;
                            default:
                                // Unknown codes still count as an error. The empty text gives
                                // onAppointmentCancelError a null ErrorMessage, so listeners must accept
                                // null.
                                message = "";
                                break;

                        }

                        // A message exists for every code except the late-cancel warning; it is
                        // recorded and reported with a failure event.
                        if (message != null) {
                            analyticsMap.put("ErrorMessage", message);
                            ErrorMessage errorMessage = null;
                            // The empty text from the default case yields a null ErrorMessage,
                            // which is still passed to the listener.
                            if (!StringUtils.isEmpty(message)) {
                                errorMessage = new ErrorMessage(message);
                            }
                            if (getListener() != null) {
                                getListener().onAppointmentCancelError(errorMessage);
                            }
                            AnalyticsTracker.getInstance().trackEvent("(Booking) | Cancelled",
                                    new Object[]{"Booking Type", "Appointment",
                                    "Appointment ID", visit.getAppointmentID(),
                                    "Is late cancel", isLateCancel,
                                    "Error", true});
                        }
                    }

                    // Sent once for every response from the server, after the listener has been
                    // told.
                    AnalyticsTracker.getInstance().trackEvent("AddOrUpdateAppointmentsCancel", analyticsMap);

                });

        setLoading(true);
        appointmentRequest.execute();
    }

    /**
     * Loads times that are avaialble for a session
     *
     * @param time
     */
    public void loadSessionTimes(ScheduleItem time) {
        // Only the latest request may report, so any earlier one is cancelled before the field is
        // replaced.
        if (sessionTimesRequest != null) {
            sessionTimesRequest.cancel();
        }

        // The item must have a session type; times are requested from its start up to its bookable
        // end.
        Integer sessionId = time.getSessionType().getId();
        Date startDate = time.getStartDateTime();
        Date endDate = time.getBookableEndDateTime();

        sessionTimesRequest = new SessionTimesRequest(sessionId, startDate, endDate,
                error -> {

                    // Failure path: clears the field and flag before the listener hears of the
                    // error.
                    sessionTimesRequest = null;
                    setLoading(false);
                    if (getListener() != null) {
                        getListener().onSessionTimesError(error);
                    }

                },
                response -> onSessionTimes(response));

        // The flag is set before execute, so isLoading is already true if the call returns at
        // once.
        setLoading(true);
        sessionTimesRequest.execute();
    }

    private void onSessionTimes(GetActiveSessionTimesResponse response) {
        // Success path shared with the lambda above; it mirrors the error path's cleanup before
        // passing on the times.
        sessionTimesRequest = null;
        setLoading(false);
        if (getListener() != null) {
            getListener().onSessionTimesLoaded(response.getTimes());
        }
    }

    /**
     * resourceId may be null when no resource was available; the booking is still sent.
     */
    protected void bookAppointment(final ScheduleItem appointment, final Integer resourceId, final Date startDateTime, final String notes) {
        // Staff and session type must be non-null on the item.
        final Long staffId = appointment.getStaff().getId();
        final Integer sessionId = appointment.getSessionType().getId();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        String emailConfirmationKey = Application.getInstance().getString(R.string.preference_key_email_confirmation);
        boolean sendEmailConfirmation = preferences.getBoolean(emailConfirmationKey, true);

        // Uses the item's location when present, otherwise the location held by the app session.
        Integer locationId = appointment.getLocation() != null ? appointment.getLocation().getId()
                : Integer.valueOf(AppSession.getInstance(Application.getInstance()).getLocationId());

        // Booking and cancelling share this field, so a new booking also cancels a pending
        // cancellation request.
        if (appointmentRequest != null) {
            appointmentRequest.cancel();
        }
        appointmentRequest = new AppointmentRequest(locationId, staffId, resourceId,
                sessionId, startDateTime, notes,
                sendEmailConfirmation,
                error -> {
                    // Failure path: clears the shared field and flag, reports the error, then logs
                    // a failed booking.
                    appointmentRequest = null;
                    setLoading(false);

                    if (getListener() != null) {
                        getListener().onError(error);
                    }

                    AnalyticsTracker.getInstance().trackEvent("(Booking) | Booked",
                            new Object[]{"Booking Type", "Appointment",
                            "Booking status", "Failure",
                            "Appointment Type ID", sessionId,
                            "Is waitlist", false,
                            "Error", true});
                },
                response -> handleBookingResponse(staffId, sessionId, startDateTime, appointment, notes, response));

        // Loading is set again here, though the resources step already left it true.
        setLoading(true);
        appointmentRequest.execute();
    }

    private void handleBookingResponse(Long staffId, Integer sessionId, Date startDateTime, ScheduleItem appointment, String appointmentNotes, AddOrUpdateAppointmentsResponse response) {
        // Cleared first so the listener may start another booking or cancellation from its
        // callback.
        appointmentRequest = null;
        setLoading(false);
        Map<String, String> analyticsMap = new HashMap<String, String>();
        analyticsMap.put("staffID", String.valueOf(staffId));
        analyticsMap.put("sessionTypeID", String.valueOf(sessionId));
        // startDateTime must be non-null, since it is turned into text for analytics.
        analyticsMap.put("startDateTime", startDateTime.toString());
        analyticsMap.put("API response Status", response.getStatus());

        if (response.isSuccess()) {
            if (getListener() != null) {
                getListener().onAppointmentBooked(response.getAppointment());
            }
            AnalyticsTracker.getInstance().trackEvent("(Booking) | Booked",
                    new Object[]{"Booking Type", "Appointment",
                    "Booking status", "Success",
                    "Appointment Type ID", sessionId,
                    "Is waitlist", false,
                    "Error", false});
        } else {
            analyticsMap.put("ErrorMessage", response.getMessage());
            int code = response.getHumanizedMessageResource();

            // A missing payment is not reported as an error: an Appointment is built from the item
            // so the listener can take payment, and no failure event is sent.
            if (code == R.string.appointment_no_payment) {
                if (getListener() != null) {
                    Appointment appt = new Appointment();
                    appt.setSessionType(appointment.getSessionType());
                    appt.setStaff(appointment.getStaff());
                    appt.setStartDateTime(startDateTime);
                    // End time is start plus the default length in minutes, e.g. 14:00 plus 50
                    // gives 14:50; without a default length the end stays unset.
                    if (appointment.getSessionType() != null && appointment.getSessionType().getDefaultTimeLength() != null) {
                        Calendar endDate = Calendar.getInstance();
                        endDate.setTime(startDateTime);
                        endDate.add(Calendar.MINUTE, appointment.getSessionType().getDefaultTimeLength());
                        appt.setEndDateTime(endDate.getTime());
                    }
                    appt.setNotes(appointmentNotes);
                    appt.setLocation(appointment.getLocation());
                    if (getListener() != null) {
                        getListener().onPaymentRequired(appt);
                    }
                }

            } else {

                // The name stays empty unless the response carries a session type, so the default
                // error text may show an empty name.
                String message = "";
                String name = "";
                switch (code) {
                    case (R.string.appointment_error_default):
                        if (response.getAppointment() != null
                                && response.getAppointment().getSessionType() != null) {
                            name = response.getAppointment().getSessionType().getName();
                        }
                        message = Application.getInstance().getString(code, name, response.getErrorString());
                        break;

                    case (R.string.appointment_invalid_time):
                        message = Application.getInstance().getString(code);
                        break;
                    // Any other code is shown as its plain string with no format arguments.
                    default:
                        message = Application.getInstance().getString(code);
                }

                if (getListener() != null) {
                    getListener().onError(new ErrorMessage(message));
                }
                AnalyticsTracker.getInstance().trackEvent("(Booking) | Booked",
                        new Object[]{"Booking Type", "Appointment",
                        "Booking status", "Failure",
                        "Appointment Type ID", sessionId,
                        "Is waitlist", false,
                        "Error", true});
            }
        }

        // Sent for every booking response, after any listener callback and failure event.
        AnalyticsTracker.getInstance().trackEvent("AddOrUpdateAppointments", analyticsMap);
    }

    public void bookWithResource(final ScheduleItem appointment, final Date startDateTime, final String appointmentNotes) {
        // Only prepares the request; startVerification then runs the account flow, which calls
        // performBooking to execute it. The request must exist before that point.
        loadResources(appointment, startDateTime, appointmentNotes);
        startVerification();
    }


    /**
     * Prepares the request for available resources.
     */
    private void loadResources(final ScheduleItem appointment, final Date startTime, final String appointmentNotes) {
        Integer appointmentType = appointment.getSessionType().getId();
        // Falls back to the item's own end time when the session type has no default length.
        Date endTime = appointment.getEndDateTime();

        if (appointment.getSessionType().getDefaultTimeLength() != null) {
            // Minutes are turned into milliseconds, e.g. a 60-minute length adds 60*60*1000 =
            // 3,600,000 ms, so 09:00 becomes 10:00.
            endTime = new Date(startTime.getTime() + appointment.getSessionType().getDefaultTimeLength() * 60 * 1000);
        }

        resourcesRequest = new ResourcesRequest(startTime, endTime, appointmentType, error -> {
            // Failure path: clears the request and flag and passes the error to onError, so no
            // booking is attempted.
            resourcesRequest = null;
            setLoading(false);

            if (getListener() != null) {
                getListener().onError(error);
            }

        }, response -> onResourcesLoaded(appointment, startTime, appointmentNotes, response));
    }

    private void onResourcesLoaded(ScheduleItem appointment, Date startTime, String appointmentNotes, GetResourcesResponse response) {
        resourcesRequest = null;

        // Takes the first returned resource; an empty list gives null, and the booking is still
        // sent without a resource.
        Integer resourceId = response.getResources().size() > 0 ? response.getResources().get(0).getId() : null;
        // Loading is still true from performBooking, and bookAppointment sets it again before
        // sending.
        bookAppointment(appointment, resourceId, startTime, appointmentNotes);
    }
}
