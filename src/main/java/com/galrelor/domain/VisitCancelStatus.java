package com.galrelor.domain;

/**
 * Whether a visit can be cancelled; the server's isCancellable value is the ordinal, so the order
 * of the constants is the server's.
 */
public enum VisitCancelStatus {
    NON_CANCELLABLE,
    CANCELLABLE,
    CANCELLABLE_LATE
}
