package com.galrelor.domain;

/**
 * A site (studio) the signed-in account is linked to.
 */
public class UserSite {

    private int siteId;

    public int getSiteId() {
        return siteId;
    }
}
