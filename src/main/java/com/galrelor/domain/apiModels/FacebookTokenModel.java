package com.galrelor.domain.apiModels;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a token request that trades a Facebook access token.
 */
public class FacebookTokenModel {

    @SerializedName("grant_type")
    private final String grantType = "facebook";

    @SerializedName("facebook_token")
    private final String facebookToken;

    public FacebookTokenModel(String facebookToken) {
        this.facebookToken = facebookToken;
    }
}
