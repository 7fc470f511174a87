package com.galrelor.domain;

/**
 * The classes service's answer to whether the client has to pay for a class: true when the
 * client holds no pricing option that covers it.
 */
public class ClassPaymentStatus {

    private boolean paymentRequired;

    public boolean isPaymentRequired() {
        return paymentRequired;
    }
}
