/*
 * Gson writes both fields under snake_case names. grantType is fixed, so instances differ only by
 * refreshToken.
 */
package com.galrelor.domain;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a refresh-token grant.
 */
public class RefreshTokenModel {

    @SerializedName("grant_type")
    private final String grantType = "refresh_token";

    @SerializedName("refresh_token")
    private final String refreshToken;

    public RefreshTokenModel(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
