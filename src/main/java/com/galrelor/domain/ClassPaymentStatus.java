package com.galrelor.domain;

/**
 * The classes service's answer to whether the client has to pay for a class.
 */
public class ClassPaymentStatus {
}
