package com.galrelor.domain.apiModels;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a token-exchange request (RFC 8693): an access token issued elsewhere traded for one of
 * this app.
 */
public class TokenExchangeModel {

    @SerializedName("grant_type")
    private final String grantType = "urn:ietf:params:oauth:grant-type:token-exchange";

    @SerializedName("subject_token")
    private final String subjectToken;

    @SerializedName("subject_token_type")
    private final String subjectTokenType = "urn:ietf:params:oauth:token-type:access_token";

    public TokenExchangeModel(String subjectToken) {
        this.subjectToken = subjectToken;
    }
}
