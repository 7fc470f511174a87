package com.galrelor.domain.apiModels;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a token request that trades an authorization code (with its PKCE code verifier and the
 * redirect URI the code was issued for).
 */
public class AuthorizationCodeTokenModel {

    @SerializedName("grant_type")
    private final String grantType = "authorization_code";

    private final String code;

    @SerializedName("code_verifier")
    private final String codeVerifier;

    @SerializedName("redirect_uri")
    private final String redirectUri;

    public AuthorizationCodeTokenModel(String code, String codeVerifier, String redirectUri) {
        this.code = code;
        this.codeVerifier = codeVerifier;
        this.redirectUri = redirectUri;
    }
}
