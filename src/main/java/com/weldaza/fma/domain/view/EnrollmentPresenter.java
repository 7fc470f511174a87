/*
 * Enrolls the client in a whole class schedule through the verification flow of the base
 * presenter. enroll chooses the start date, and enrollAt reads the email-confirmation preference,
 * stores an enrollment request and calls startVerification. performBooking later executes the
 * stored request, or reports a retry error when none is stored. Each completion handler clears the
 * request and loading state, notifies the listener and logs an enrollment analytics event.
 */
package com.weldaza.fma.domain.view;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.data.api.request.AddClientsToEnrollmentsRequest;
import com.weldaza.fma.errors.ErrorMessage;
import com.weldaza.fma.model.AddClientsToEnrollmentsResponse;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.hardcorepilates.R;

import java.util.Calendar;
import java.util.Date;

public class EnrollmentPresenter extends CreateAccountFlowDomain<AddClientsToEnrollmentsResponse, EnrollmentPresenter.EnrollmentListener> {

    /**
     * Set by enrollAt and cleared by either handler. While it is null, performBooking reports the
     * retry error.
     */
    private AddClientsToEnrollmentsRequest enrollmentRequest;

    public EnrollmentPresenter(Fragment fragment, AppSession appSession, EnrollmentListener listener) {
        super(fragment, appSession, listener);
    }

    @Override
    protected void performBooking() {
        // This override sends the stored request itself rather than only signalling readiness.
        if(enrollmentRequest != null){
            setLoading(true);
            enrollmentRequest.execute();
        }
        else{
            setLoading(false);
            if(getListener() != null){
                ErrorMessage error = new ErrorMessage(Application.getInstance().getString(R.string.retry));
                getListener().onError(error);
            }
        }
    }

    public void enroll(ClassSchedule classSchedule) {
        Calendar today = Calendar.getInstance();
        Calendar enrollmentDate = Calendar.getInstance();
        enrollmentDate.setTime(classSchedule.getStartDate());

        Date enrollmentStartDate;

        // before compares full instants. A schedule starting later than now sends a null start
        // date, while one that has already started sends the current date and time.
        if (today.before(enrollmentDate)) {
            enrollmentStartDate = null;
        } else {
            enrollmentStartDate = today.getTime();
        }

        enrollAt(classSchedule, enrollmentStartDate);
    }

    protected void enrollAt(ClassSchedule classSchedule, Date enrollmentStartDate) {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        String prefKeyEmailConfirmation = Application.getInstance().getString(R.string.preference_key_email_confirmation);

        // Email confirmation defaults to true when the preference was never set.
        final boolean emailConfirmation = sharedPrefs.getBoolean(prefKeyEmailConfirmation, true);

        // The handlers capture classSchedule so the listener and the analytics events both get it.
        enrollmentRequest = new AddClientsToEnrollmentsRequest(classSchedule.getId(),
                enrollmentStartDate,
                emailConfirmation,
                error -> this.onEnrollError(classSchedule, error),
                result -> this.onEnrollSuccess(classSchedule, result));
        startVerification();

    }

    private void onEnrollError(ClassSchedule classSchedule, VolleyError error) {
        setLoading(false);
        enrollmentRequest = null;

        if (getListener() != null) {
            getListener().onError(error);
        }
        // The schedule id is reported as the enrollment instance id, logged after the listener has
        // been called.
        AnalyticsTracker.getInstance().trackEvent("(Booking) | Booked",
                "Booking Type", "Enrollment",
                "Booking status", "Failure",
                "Enrollment Instance ID", classSchedule.getId(),
                "Is waitlist", false,
                "Error", true);
    }

    private void onEnrollSuccess(ClassSchedule classSchedule, AddClientsToEnrollmentsResponse addClientsToEnrollmentsResponse) {
        enrollmentRequest = null;

        setLoading(false);
        if (getListener() != null) {
            getListener().onEnrolled(classSchedule, addClientsToEnrollmentsResponse);
        }

        AnalyticsTracker.getInstance().trackEvent("(Booking) | Booked",
                "Booking Type", "Enrollment",
                "Booking status", "Success",
                "Enrollment Instance ID", classSchedule.getId(),
                "Is waitlist", false,
                "Error", false);
    }

    public interface EnrollmentListener extends CreateAccountFlowDomain.CreateAccountFlowListener {
        void onEnrolled(ClassSchedule classSchedule, AddClientsToEnrollmentsResponse response);
    }
}
