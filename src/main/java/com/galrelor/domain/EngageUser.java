package com.galrelor.domain;

/**
 * A legacy (site-only) account to convert: the access token its site login returned and its
 * password.
 */
public class EngageUser {

    private String accessToken;
    private String password;

    public EngageUser(Token token, String password) {
        this.accessToken = token.getAccessToken();
        this.password = password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
