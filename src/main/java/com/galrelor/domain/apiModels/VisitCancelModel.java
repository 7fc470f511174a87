package com.galrelor.domain.apiModels;

/**
 * Whether a visit can be cancelled, as an ordinal of VisitCancelStatus.
 */
public class VisitCancelModel {

    public int isCancellable;
}
