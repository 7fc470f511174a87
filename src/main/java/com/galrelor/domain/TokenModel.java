package com.galrelor.domain;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a token request: the grant, and the credentials it needs.
 */
public class TokenModel {

    @SerializedName("grant_type")
    private final String grantType;

    private final String username;

    private final String password;

    @SerializedName("extra_data")
    private final String extraData;

    public TokenModel(String grantType, String username, String password, String extraData) {
        this.grantType = grantType;
        this.username = username;
        this.password = password;
        this.extraData = extraData;
    }
}
