/*
 * Builds and dispatches the app's account-related HTTP calls through Volley: sign-up, third-party
 * sign-in and linking, profile and billing changes, token revocation, password reset, e-mail
 * checks, site links, region lookups and sync. The network methods return without waiting, and
 * results arrive only through the Response.Listener or Response.ErrorListener passed in. Requests
 * take one of three routes through the shared ApiRequestManager. Calls that carry their own Token
 * or site parameters are added straight to its request queue, session calls go through
 * authorizeAndSend with a context, and the rest are built and sent by its sendRequest helper.
 * Several URLs embed the session user's id, read through getCurrentUser.
 */
package com.galrelor.data.api.request;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.google.gson.Gson;
import com.galrelor.android.api.sales.model.payments.BillingInfoItem;
import com.galrelor.android.util.AuthUtils;
import com.galrelor.android.util.api.request.ApiRequest;
import com.galrelor.converters.ApiUrls;
import com.galrelor.data.session.SessionManager;
import com.galrelor.domain.EngageUser;
import com.galrelor.domain.ThirdPartyProviderSignUpModel;
import com.galrelor.domain.Token;
import com.galrelor.domain.User;
import com.galrelor.domain.UserSite;
import com.galrelor.domain.WorldRegionCountry;
import com.galrelor.domain.WorldRegionProvince;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.util.Collections;
import java.util.HashMap;

/**
 * Keeps no per-call state; each method builds a fresh request from its arguments, the session and
 * the shared manager.
 */
public class UserApiService {
    
    /**
     * Supplies the Gson instance, the Volley request queue and the send helpers; every request in
     * this class goes through it.
     */
    private ApiRequestManager requestManager;
    private Context context;
    
    public UserApiService(ApiRequestManager requestManager) {
        // Takes the application-wide context rather than one from the caller; authorizeAndSend
        // receives it for every call here except getProvinces, which passes the current activity.
        context = Application.getContext();
        this.requestManager = requestManager;
    }

    public void submitUser(String siteId, User user, Token token, Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
        Gson gson = requestManager.getGson();
        // gson is declared as Gson, so the instanceof test is true for any non-null value and the
        // user is serialized through GsonInstrumentation.toJson; the same pattern recurs in the
        // methods below.
        String userJson = !(gson instanceof Gson) ? gson.toJson(user) : GsonInstrumentation.toJson(gson, user);
        // Authenticated with the caller's token and site id rather than the session, so it goes
        // straight onto the queue; the response body is parsed as an Integer.
        ApiRequest<Integer> submitUserRequest = new ApiRequest(
                Request.Method.POST,
                ApiUrls.getSubmitUserUrl(),
                Integer.class,
                ApiUrls.getAuthParams(token, siteId),
                userJson,
                listener,
                errorListener
        );
        // Tagging with the current activity groups the request, so a Volley cancelAll using that
        // activity as the tag also drops it.
        submitUserRequest.setTag(ApiRequestManager.getCurrentActivity());
        requestManager.getRequestQueue().add(submitUserRequest);
    }

    public void signUpWithThirdParty(String siteId, Token token, ThirdPartyProviderSignUpModel.TypeEnum type, String thirdPartyToken, Response.Listener<ThirdPartyProviderSignUpModel> listener, Response.ErrorListener errorListener) {
        Gson gson = requestManager.getGson();
        // The provider type and its token are wrapped into one model that becomes the POST body;
        // the server's reply is parsed back into the same model type.
        ThirdPartyProviderSignUpModel thirdPartyModel = new ThirdPartyProviderSignUpModel(type, thirdPartyToken);
        String userJson = !(gson instanceof Gson) ? gson.toJson(thirdPartyModel) : GsonInstrumentation.toJson(gson, thirdPartyModel);
        ApiRequest<ThirdPartyProviderSignUpModel> signUpRequest = new ApiRequest(
                Request.Method.POST,
                ApiUrls.getSignUpWithThirdPartyUrl(),
                ThirdPartyProviderSignUpModel.class,
                ApiUrls.getAuthParams(token, siteId),
                userJson,
                listener,
                errorListener
        );
        signUpRequest.setTag(ApiRequestManager.getCurrentActivity());
        requestManager.getRequestQueue().add(signUpRequest);
    }

    public void linkThirdPartyProvider(String siteId, Token token, ThirdPartyProviderSignUpModel.TypeEnum type, String thirdPartyToken, Response.Listener<ThirdPartyProviderSignUpModel> listener, Response.ErrorListener errorListener) {
        Gson gson = requestManager.getGson();
        ThirdPartyProviderSignUpModel thirdPartyModel = new ThirdPartyProviderSignUpModel(type, thirdPartyToken);
        String userJson = !(gson instanceof Gson) ? gson.toJson(thirdPartyModel) : GsonInstrumentation.toJson(gson, thirdPartyModel);
        // Identical to signUpWithThirdParty apart from the URL, so the two differ only in the
        // endpoint the same payload is posted to.
        ApiRequest<ThirdPartyProviderSignUpModel> linkRequest = new ApiRequest(
                Request.Method.POST,
                ApiUrls.getLinkThirdPartyUrl(),
                ThirdPartyProviderSignUpModel.class,
                ApiUrls.getAuthParams(token, siteId),
                userJson,
                listener,
                errorListener
        );
        linkRequest.setTag(ApiRequestManager.getCurrentActivity());
        requestManager.getRequestQueue().add(linkRequest);
    }

    public void fetchUser(Response.Listener<User> listener, Response.ErrorListener errorListener) {
        // Sends no body and takes no token argument, only the default params; the request is
        // passed to authorizeAndSend with the application context instead of being queued
        // directly.
        ApiRequest<User> fetchUserRequest = new ApiRequest(
                Request.Method.GET,
                ApiUrls.getUserUrl(),
                User.class,
                ApiUrls.getDefaultParams(),
                listener,
                errorListener
        );
        fetchUserRequest.setTag(ApiRequestManager.getCurrentActivity());
        requestManager.authorizeAndSend(fetchUserRequest, context);
    }

    public void cancelAccount(Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        // getCurrentUser never returns null, so with no session user the id in the URL comes from
        // a freshly constructed User rather than failing here.
        ApiRequest<Void> cancelRequest = new ApiRequest(
                Request.Method.POST,
                ApiUrls.getCancelAccountUrl(getCurrentUser().getId()),
                Void.class,
                ApiUrls.getDefaultParams(),
                "",
                listener,
                errorListener
        );
        // Only this request is marked with setAllowEmptyResponse; the body sent is an empty string
        // and the listener type is Void.
        cancelRequest.setAllowEmptyResponse(true);
        cancelRequest.setTag(ApiRequestManager.getCurrentActivity());
        requestManager.authorizeAndSend(cancelRequest, context);
    }

    public void revokeToken(String siteId, Token accessToken, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        // The header value is built from the token's raw access-token string and handed to the
        // request alongside the site parameters, instead of the getAuthParams used by the sign-up
        // calls.
        String authenticationHeader = AuthUtils.getAuthorizationHeader(accessToken.getAccessToken());
        ApiRequest<Void> logoutRequest = new ApiRequest(
                Request.Method.POST,
                ApiUrls.getRevokeTokenUrl(),
                Void.class,
                ApiUrls.getSiteParams(siteId),
                authenticationHeader,
                listener,
                errorListener
        );
        logoutRequest.setTag(ApiRequestManager.getCurrentActivity());
        requestManager.getRequestQueue().add(logoutRequest);
    }

    public void deleteUser(String siteId, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        // Sent as a POST with an empty body rather than a DELETE; the user id comes from the
        // session, while the params come from the siteId argument.
        ApiRequest<Void> deleteUserRequest = new ApiRequest(
                Request.Method.POST,
                ApiUrls.getDeleteUserUrl(getCurrentUser().getId()),
                Void.class,
                ApiUrls.getSiteParams(siteId),
                "",
                listener,
                errorListener
        );
        deleteUserRequest.setTag(ApiRequestManager.getCurrentActivity());
        requestManager.authorizeAndSend(deleteUserRequest, context);
    }

    /**
     * Unlike most calls here, this one returns the built request, so a caller can keep it, for
     * example to cancel a pending profile update.
     */
    public Request<Void> updateProfile(User user, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        String url = ApiUrls.getProfileUrl(getCurrentUser().getId());
        HashMap<String, String> params = ApiUrls.getDefaultParams();
        Gson gson = requestManager.getGson();
        String userJson = !(gson instanceof Gson) ? gson.toJson(user) : GsonInstrumentation.toJson(gson, user);
        ApiRequest<Void> updateProfileRequest = new ApiRequest(
                Request.Method.PUT,
                url,
                Void.class,
                params,
                userJson,
                listener,
                errorListener
        );
        updateProfileRequest.setTag(ApiRequestManager.getCurrentActivity());
        // Caching is turned off for this PUT, whereas the region lookups below turn it on.
        updateProfileRequest.setShouldCache(false);
        requestManager.authorizeAndSend(updateProfileRequest, context);
        return updateProfileRequest;
    }

    public void getBillingInfo(Response.Listener<BillingInfoItem[]> listener, Response.ErrorListener errorListener) {
        // sendRequest builds and sends the request itself, so no tag or context is set here; the
        // JSON reply is parsed into an array of billing entries.
        requestManager.sendRequest(
                Request.Method.GET,
                ApiUrls.getBillingInfoUrl(getCurrentUser().getId()),
                BillingInfoItem[].class,
                ApiUrls.getDefaultParams(),
                listener,
                errorListener
        );
    }

    public void removeBillingInfo(long creditCardId, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        requestManager.sendRequest(
                Request.Method.DELETE,
                ApiUrls.getBillingInfoItemUrl(getCurrentUser().getId(), creditCardId),
                Void.class,
                ApiUrls.getDefaultParams(),
                listener,
                errorListener
        );
    }

    public void sendPasswordReset(String siteId, String email, Token accessToken, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        // The raw e-mail string is the body, not JSON. No tag is set, so cancelling requests by
        // the activity tag leaves this one running.
        ApiRequest<Void> resetPasswordRequest = new ApiRequest(
                Request.Method.POST,
                ApiUrls.getPasswordResetUrl(),
                Void.class,
                ApiUrls.getPasswordResetParams(siteId),
                email,
                listener,
                errorListener
        );
        requestManager.getRequestQueue().add(resetPasswordRequest);
    }

    public void verifyEmail(String userId, Token passportToken, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        // The passport token supplies the auth headers and userId selects the URL, so this call
        // reads nothing from the session.
        ApiRequest<Void> verifyEmailRequest = new ApiRequest(
                Request.Method.GET,
                ApiUrls.getVerifyEmailUrl(userId),
                Void.class,
                ApiUrls.getAuthHeaders(passportToken),
                listener,
                errorListener
        );
        verifyEmailRequest.setTag(ApiRequestManager.getCurrentActivity());
        requestManager.getRequestQueue().add(verifyEmailRequest);
    }

    public ApiRequest<UserSite[]> getUserSites(Response.Listener<UserSite[]> response, Response.ErrorListener error) {
        // The same user-sites URL serves three methods: this one lists sites with a GET, addSite
        // POSTs to it and updateSite PUTs to it. The request built by sendRequest is returned to
        // the caller.
        return requestManager.sendRequest(
                Request.Method.GET,
                ApiUrls.getUserSitesUrl(),
                UserSite[].class,
                ApiUrls.getDefaultParams(),
                response,
                error
        );
    }

    public Request<WorldRegionCountry[]> getCountries(Response.Listener<WorldRegionCountry[]> response, Response.ErrorListener error) {
        // The auth headers are built from the session token when the request is created, and the
        // request then also goes through authorizeAndSend.
        ApiRequest<WorldRegionCountry[]> getCountriesRequest = new ApiRequest(
                Request.Method.GET,
                ApiUrls.getCountriesUrl(),
                WorldRegionCountry[].class,
                ApiUrls.getAuthHeaders(SessionManager.getToken()),
                response,
                error
        );
        getCountriesRequest.setTag(ApiRequestManager.getCurrentActivity());
        requestManager.authorizeAndSend(getCountriesRequest, context);
        // setShouldCache(true) is called after the request has been handed to authorizeAndSend,
        // whereas getProvinces calls it before.
        getCountriesRequest.setShouldCache(true);
        return getCountriesRequest;
    }

    public Request<WorldRegionProvince[]> getProvinces(WorldRegionCountry country, Response.Listener<WorldRegionProvince[]> response, Response.ErrorListener error) {
        ApiRequest<WorldRegionProvince[]> getProvincesRequest = new ApiRequest(
                Request.Method.GET,
                ApiUrls.getProvincesUrl(country.getId()),
                WorldRegionProvince[].class,
                ApiUrls.getAuthHeaders(SessionManager.getToken()),
                response,
                error
        );
        getProvincesRequest.setTag(ApiRequestManager.getCurrentActivity());
        getProvincesRequest.setShouldCache(true);
        // The current activity, not the stored application context, is passed as the context here.
        requestManager.authorizeAndSend(getProvincesRequest, ApiRequestManager.getCurrentActivity());
        return getProvincesRequest;
    }

    public User getCurrentUser() {
        User currentUser = SessionManager.getUser();
        // Falls back to an empty User, so callers can call getId() without a null check; the
        // fallback is not stored in the session.
        return (currentUser != null) ? currentUser : new User();
    }

    public void registerEngageUser(String siteId, Token token, EngageUser engageUser, Response.Listener<User> listener, Response.ErrorListener errorListener) {
        Gson gson = requestManager.getGson();
        String userJson = !(gson instanceof Gson) ? gson.toJson(engageUser) : GsonInstrumentation.toJson(gson, engageUser);
        // Posts the engage profile with the caller's token and site params, and parses the reply
        // as a full User.
        ApiRequest<User> receiveEngageUserRequest = new ApiRequest(
                Request.Method.POST,
                ApiUrls.getRegisterEngageUserUrl(),
                User.class,
                ApiUrls.getAuthParams(token, siteId),
                userJson,
                listener,
                errorListener
        );
        receiveEngageUserRequest.setTag(ApiRequestManager.getCurrentActivity());
        requestManager.getRequestQueue().add(receiveEngageUserRequest);
    }

    /**
     * Brings the account with the given username up to date, authenticated with the given token.
     * A 404 means no account has that username.
     */
    public void syncUser(String username, Token token, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        // Serializes a one-entry map, so the username u1 becomes the JSON object
        // {"username":"u1"}; unlike the calls above, it calls GsonInstrumentation.toJson directly
        // without the instanceof test.
        String body = GsonInstrumentation.toJson(requestManager.getGson(), Collections.singletonMap("username", username));
        ApiRequest<Void> syncUserRequest = new ApiRequest<>(
                Request.Method.POST,
                ApiUrls.getSyncUserUrl(),
                Void.class,
                ApiUrls.getAuthHeaders(token),
                body,
                listener,
                errorListener
        );
        syncUserRequest.setTag(ApiRequestManager.getCurrentActivity());
        requestManager.getRequestQueue().add(syncUserRequest);
    }

    /**
     * Brings the signed-in account up to date with its sites.
     */
    public void syncUser(Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        // This overload takes no username or token: it sends only the current-user sync URL and
        // the default params, through sendRequest.
        requestManager.sendRequest(
                Request.Method.POST,
                ApiUrls.getSyncCurrentUserUrl(),
                Void.class,
                ApiUrls.getDefaultParams(),
                listener,
                errorListener
        );
    }

    /**
     * Same call as syncUser(listener, errorListener). Both listeners may be null.
     */
    public void sync(Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        syncUser(listener, errorListener);
    }

    /**
     * Links the site to the account the given token belongs to.
     */
    public void addSite(String siteId, Token token, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        // Built with the six-argument constructor, so no body is passed; the token and siteId go
        // into the auth params, as in the sign-up calls.
        ApiRequest<Void> addSiteRequest = new ApiRequest<>(
                Request.Method.POST,
                ApiUrls.getUserSitesUrl(),
                Void.class,
                ApiUrls.getAuthParams(token, siteId),
                listener,
                errorListener
        );
        addSiteRequest.setTag(ApiRequestManager.getCurrentActivity());
        requestManager.getRequestQueue().add(addSiteRequest);
    }

    /**
     * Brings the signed-in account's link to the site up to date.
     */
    public void updateSite(String siteId, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        // Passes only the site params and no token, unlike addSite, which posts to the same URL
        // with the caller's token.
        requestManager.sendRequest(
                Request.Method.PUT,
                ApiUrls.getUserSitesUrl(),
                Void.class,
                ApiUrls.getSiteParams(siteId),
                listener,
                errorListener
        );
    }

    /**
     * Succeeds when an account uses the e-mail address; a 404 means the address is free.
     */
    public void lookupEmail(String email, Token token, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        // The address is passed to getLookupEmailUrl and no body is sent; the listener receives
        // Void, so the outcome is carried only by success or by the error callback.
        ApiRequest<Void> lookupEmailRequest = new ApiRequest<>(
                Request.Method.GET,
                ApiUrls.getLookupEmailUrl(email),
                Void.class,
                ApiUrls.getAuthHeaders(token),
                listener,
                errorListener
        );
        lookupEmailRequest.setTag(ApiRequestManager.getCurrentActivity());
        requestManager.getRequestQueue().add(lookupEmailRequest);
    }

    /**
     * Activates the signed-in account after it was created.
     */
    public void activateUser(Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        // No body or token is passed; the URL and the default params are all this call supplies.
        requestManager.sendRequest(
                Request.Method.POST,
                ApiUrls.getActivateUserUrl(),
                Void.class,
                ApiUrls.getDefaultParams(),
                listener,
                errorListener
        );
    }
}
