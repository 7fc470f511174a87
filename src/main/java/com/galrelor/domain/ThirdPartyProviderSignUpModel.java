package com.galrelor.domain;

/**
 * Sign-up or account link with a third-party provider's token; the service answers with the same
 * model, telling whether it worked.
 */
public class ThirdPartyProviderSignUpModel {

    public enum TypeEnum {
        FACEBOOK
    }

    private TypeEnum type;
    private String token;
    private boolean success;

    public ThirdPartyProviderSignUpModel(TypeEnum type, String token) {
        this.type = type;
        this.token = token;
    }

    public boolean isSuccess() {
        return success;
    }
}
