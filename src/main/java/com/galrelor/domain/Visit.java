package com.galrelor.domain;

/**
 * The client's visit (booking) of a class.
 */
public class Visit {

    private long id;
    private long siteVisitId;
    private boolean signedIn;

    public Visit() {
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The visit's id at the studio site, which cancelling and signing in name.
     */
    public long getSiteVisitId() {
        return siteVisitId;
    }

    public void setSiteVisitId(long siteVisitId) {
        this.siteVisitId = siteVisitId;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public void setSignedIn(boolean signedIn) {
        this.signedIn = signedIn;
    }
}
