package com.weldaza.fma.model;

import android.text.TextUtils;

import com.weldaza.hardcorepilates.R;

import java.util.List;

/**
 * The result of enrolling the session client (AddClientsToEnrollments): the enrollments on
 * success; otherwise a status and the server's error messages.
 */
public class AddClientsToEnrollmentsResponse extends BaseMindBodyResponse {

    private List<ClassSchedule> enrollments;
    private List<String> errorMessages;

    public List<ClassSchedule> getEnrollments() {
        return enrollments;
    }

    /**
     * The text for a failure the app names itself (no pricing option to pay with); empty_message
     * for any other failure, whose server messages are to be shown (getMergedErrorMessages).
     */
    @Override
    public int getHumanizedMessageResource() {
        if (isSuccess()) {
            return super.getHumanizedMessageResource();
        }
        return "PaymentRequired".equals(getStatus()) ? R.string.class_error_no_payment_options : R.string.empty_message;
    }

    /**
     * The server's error messages, one per line.
     */
    public String getMergedErrorMessages() {
        return errorMessages == null ? "" : TextUtils.join("\n", errorMessages);
    }
}
