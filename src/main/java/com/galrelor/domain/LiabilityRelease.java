package com.galrelor.domain;

/**
 * A site's liability release (waiver) text.
 */
public class LiabilityRelease {

    private String text;
    private boolean requireInConsumerMode;
}
