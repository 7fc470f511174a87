package com.galrelor.android.util.api.service.oauth;

import java.util.Date;

/**
 * An OAuth access token with the local time at which it expires.
 */
public interface AuthToken {

    String getAccessToken();

    /**
     * Null until timeStamp has run.
     */
    Date getExpiration();

    /**
     * Stamps the expiration from the token's lifetime, counted from now.
     */
    void timeStamp();
}
