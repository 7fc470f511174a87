/*
 * Builds the POST requests that obtain tokens from the token endpoint, one method per grant. The
 * grants are guest, session, username and password with or without extra data, a Facebook token,
 * an authorization code, and token exchange. Each method serializes a model from ApiUrls with the
 * manager's shared Gson and wraps it in an ApiRequest with the token headers. It then tags the
 * request with the current activity and adds it straight to the primary queue. Skipping
 * authorizeAndSend means these calls carry no bearer header and are never parked behind a refresh.
 */
package com.galrelor.data.api.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.galrelor.android.util.api.request.ApiRequest;
import com.galrelor.converters.ApiUrls;
import com.galrelor.domain.Token;
import com.galrelor.domain.TokenModel;
import com.galrelor.domain.apiModels.AuthorizationCodeTokenModel;
import com.galrelor.domain.apiModels.FacebookTokenModel;
import com.galrelor.domain.apiModels.TokenExchangeModel;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

public class TokenApi {

    /**
     * The manager whose Gson and primary queue every request here uses.
     */
    private ApiRequestManager apiClient;

    public TokenApi(ApiRequestManager client) {
        this.apiClient = client;
    }

    public void requestGuestToken(Response.Listener<Token> listener, Response.ErrorListener errorListener) {
        String body = null;
        Gson g = apiClient.getGson();
        TokenModel tm = ApiUrls.GUEST_TOKEN_MODEL;
        // getGson returns the manager's non-null Gson, so the instanceof test holds and the body
        // comes from GsonInstrumentation.toJson; the null start is always overwritten.
        body = !(g instanceof Gson) ? g.toJson(tm) : GsonInstrumentation.toJson(g, tm);
        ApiRequest<Token> request = new ApiRequest<>(Request.Method.POST,
                ApiUrls.getTokenUrl(),
                Token.class,
                ApiUrls.getTokenHeaders(),
                body,
                listener,
                errorListener);
        // Tagging by activity lets a caller cancel the request with the queue's cancelAll for that
        // tag; with no activity set, the tag is null.
        request.setTag(ApiRequestManager.getCurrentActivity());

        // Added directly with only the token headers; the resulting Token goes to the listener,
        // and nothing here stores it in the session.
        apiClient.getRequestQueue().add(request);
    }

    public void requestSessionToken(Response.Listener<Token> listener, Response.ErrorListener errorListener) {
        String body = null;
        Gson g = apiClient.getGson();
        TokenModel tm = ApiUrls.SESSION_TOKEN_MODEL;
        body = !(g instanceof Gson) ? g.toJson(tm) : GsonInstrumentation.toJson(g, tm);
        ApiRequest<Token> request = new ApiRequest<>(Request.Method.POST,
                ApiUrls.getTokenUrl(),
                Token.class,
                ApiUrls.getTokenHeaders(),
                body,
                listener,
                errorListener);
        request.setTag(ApiRequestManager.getCurrentActivity());

        apiClient.getRequestQueue().add(request);
    }

    public void requestTokenWithCredentials(String username, String password, Response.Listener<Token> listener, Response.ErrorListener errorListener) {
        String body = null;
        Gson g = apiClient.getGson();
        TokenModel tm = ApiUrls.getCredentialsTokenModel(username, password);
        body = !(g instanceof Gson) ? g.toJson(tm) : GsonInstrumentation.toJson(g, tm);
        ApiRequest<Token> request = new ApiRequest<>(Request.Method.POST,
                ApiUrls.getTokenUrl(),
                Token.class,
                ApiUrls.getTokenHeaders(),
                body,
                listener,
                errorListener);
        request.setTag(ApiRequestManager.getCurrentActivity());

        apiClient.getRequestQueue().add(request);
        // Cleared as soon as the request is queued, before any response arrives; the guest and
        // session requests leave the flag as it is.
        ApiRequestManager.setAuthRefreshing(false);
    }

    public void requestTokenWithExtraCredentials(String username, String password, String extraData,
                                                 Response.Listener<Token> listener, Response.ErrorListener errorListener) {
        String body = null;
        Gson g = apiClient.getGson();
        TokenModel tm = ApiUrls.getCredentialsTokenModel(username, password, extraData);
        body = !(g instanceof Gson) ? g.toJson(tm) : GsonInstrumentation.toJson(g, tm);
        ApiRequest<Token> request = new ApiRequest<>(Request.Method.POST,
                ApiUrls.getTokenUrl(),
                Token.class,
                ApiUrls.getTokenHeaders(),
                body,
                listener,
                errorListener);
        request.setTag(ApiRequestManager.getCurrentActivity());

        apiClient.getRequestQueue().add(request);
        ApiRequestManager.setAuthRefreshing(false);
    }

    /**
     * The Facebook token is carried in the body model, not in a header; the endpoint and token
     * headers are the same as for the other grants.
     */
    public void requestTokenWithFacebook(String facebookToken, Response.Listener<Token> listener, Response.ErrorListener errorListener) {
        String body = null;
        Gson g = apiClient.getGson();
        FacebookTokenModel fm = ApiUrls.getFacebookTokenModel(facebookToken);
        body = !(g instanceof Gson) ? g.toJson(fm) : GsonInstrumentation.toJson(g, fm);

        ApiRequest<Token> request = new ApiRequest<>(Request.Method.POST,
                ApiUrls.getTokenUrl(),
                Token.class,
                ApiUrls.getTokenHeaders(),
                body,
                listener,
                errorListener);
        request.setTag(ApiRequestManager.getCurrentActivity());

        apiClient.getRequestQueue().add(request);
        ApiRequestManager.setAuthRefreshing(false);
    }

    /**
     * Trades an authorization code, with the PKCE code verifier and the redirect URI it was issued
     * for, for a token.
     */
    public void requestTokenFromCode(String code, String codeVerifier, String redirectUri,
                                     Response.Listener<Token> listener, Response.ErrorListener errorListener) {
        AuthorizationCodeTokenModel cm = ApiUrls.getAuthorizationCodeTokenModel(code, codeVerifier, redirectUri);
        // Calls GsonInstrumentation.toJson directly, the same branch the other methods take for
        // the shared Gson.
        String body = GsonInstrumentation.toJson(apiClient.getGson(), cm);
        ApiRequest<Token> request = new ApiRequest<>(Request.Method.POST,
                ApiUrls.getTokenUrl(),
                Token.class,
                ApiUrls.getTokenHeaders(),
                body,
                listener,
                errorListener);
        request.setTag(ApiRequestManager.getCurrentActivity());

        apiClient.getRequestQueue().add(request);
        ApiRequestManager.setAuthRefreshing(false);
    }

    /**
     * Trades an access token issued elsewhere for a token of this app (token-exchange grant).
     */
    public void exchangeToken(String token, Response.Listener<Token> listener, Response.ErrorListener errorListener) {
        TokenExchangeModel em = ApiUrls.getTokenExchangeModel(token);
        String body = GsonInstrumentation.toJson(apiClient.getGson(), em);
        ApiRequest<Token> request = new ApiRequest<>(Request.Method.POST,
                ApiUrls.getTokenUrl(),
                Token.class,
                ApiUrls.getTokenHeaders(),
                body,
                listener,
                errorListener);
        request.setTag(ApiRequestManager.getCurrentActivity());

        apiClient.getRequestQueue().add(request);
        // Like the credential, Facebook and code grants, clears authRefreshing once the request is
        // queued, without waiting for the response.
        ApiRequestManager.setAuthRefreshing(false);
    }
}
