package com.galrelor.domain;

import com.galrelor.android.util.api.service.oauth.AuthToken;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * An OAuth token from the token service. The client stamps its own expiry time when the token
 * arrives, and marks it as a guest (Access) or signed-in (User) token.
 */
public class Token implements AuthToken {

    public enum TokenState {
        User, Access
    }

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("expires_in")
    private long expiresIn;

    private Date expiration;

    private TokenState state;

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public Date getExpiration() {
        return expiration;
    }

    @Override
    public void timeStamp() {
        expiration = new Date(System.currentTimeMillis() + expiresIn * 1000L);
    }

    /**
     * True once the stamped expiry time has passed. A token never stamped does not need one.
     */
    public boolean needsRefresh() {
        return expiration != null && !expiration.after(new Date());
    }

    public TokenState getState() {
        return state;
    }

    public void setState(TokenState state) {
        this.state = state;
    }
}
