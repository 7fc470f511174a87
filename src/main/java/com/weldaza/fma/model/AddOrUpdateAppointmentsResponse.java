package com.weldaza.fma.model;

import android.support.annotation.StringRes;

import com.weldaza.hardcorepilates.R;

/**
 * The answer to booking or cancelling an appointment (AddOrUpdateAppointments): the appointment,
 * and when it failed, the status and the service's error text.
 */
public class AddOrUpdateAppointmentsResponse extends BaseMindBodyResponse {

    private Appointment appointment;
    private String errorString;
    private String message;

    public Appointment getAppointment() {
        return appointment;
    }

    public String getErrorString() {
        return errorString;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The text for people of the status.
     */
    @Override
    @StringRes
    public int getHumanizedMessageResource() {
        String status = getStatus();
        if ("PaymentRequired".equals(status)) {
            return R.string.appointment_no_payment;
        } else if ("LateCancel".equals(status)) {
            return R.string.appointment_late_cancel_warning_msg;
        } else if ("LateCancelNoVisits".equals(status)) {
            return R.string.appointment_late_cancel_no_visits;
        } else if ("InvalidTime".equals(status)) {
            return R.string.appointment_invalid_time;
        } else if ("AlreadyBooked".equals(status)) {
            return R.string.class_error_client_already_booked;
        }
        return isSuccess() ? super.getHumanizedMessageResource() : R.string.appointment_error_default;
    }
}
