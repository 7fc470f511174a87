/*
 * Runs the sign-in flows for one screen and reports each outcome to a LoginListener, or for the
 * password paths to an AuthCallback or MessageCallback. A credential login first stores a guest
 * token, then syncs and logs the user in, makes sure the current gym site is among the user's
 * sites, and finally fetches the current user. Account conversion, Facebook login and Facebook
 * sign-up branch off this chain and also end in fetchCurrentUser. The AppSession client and the
 * SessionManager token and user are shared state that many steps set or clear. onCreate must
 * register the Facebook callback before activity results are forwarded through onActivityResult.
 */
package com.weldaza.fma.domain.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.weldaza.fma.Application;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.data.api.request.ClientsRequest;
import com.weldaza.fma.data.api.request.ForgotPasswordRequest;
import com.weldaza.fma.errors.ConversionException;
import com.weldaza.fma.errors.ErrorMessage;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.hardcorepilates.R;
import com.galrelor.converters.NetworkHelper;
import com.galrelor.data.session.SessionManager;
import com.galrelor.data.api.request.ApiRequestManager;
import com.galrelor.data.api.request.ClientDataService;
import com.galrelor.domain.EngageUser;
import com.galrelor.domain.ThirdPartyProviderSignUpModel;
import com.galrelor.domain.Token;
import com.galrelor.domain.User;
import com.galrelor.domain.UserSite;
import com.galrelor.domain.apiModels.ErrorCodeResponse;

import app.logging.AppLog;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class LoginPresenter extends BaseViewDomain {
    /**
     * Receives the Facebook activity results that onActivityResult forwards, and passes them to
     * facebookCallback once onCreate has registered it.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();
    /**
     * Holds the single clients request in flight; sendClientsRequest cancels any earlier one, and
     * each completion handler sets it back to null.
     */
    private ClientsRequest loginRequest;
    private LoginListener listener;
    private AppSession clientStore;
    /**
     * Kept so that cancelRequests can stop a forgot-password request that is still running.
     */
    private ForgotPasswordRequest forgotPasswordRequest;
    /**
     * The public constructors set either activity or fragment; getContext and loginWithFacebook
     * check activity first and fall back to fragment.
     */
    private Activity activity;
    private Fragment fragment;
    /**
     * Starts false; only handleLoginError reads it, to decide whether a 401 from the credential
     * login leads to a retry against the current site.
     */
    private boolean retryOnUnauthorized;
    /**
     * Receives results only from the loginOrRegister and password-reset path; clearListener sets
     * it to null, but the LoginListener stays in place.
     */
    private AuthCallback callback;

    /**
     * Shared by both public constructors, so the store, the listener and the retry flag are set
     * the same way whichever host is given.
     */
    private LoginPresenter(AppSession store, LoginListener listener) {
        this.clientStore = store;
        this.listener = listener;
        this.retryOnUnauthorized = false;
    }

    public LoginPresenter(AppSession store, Fragment fragment, LoginListener listener) {
        this(store, listener);
        this.fragment = fragment;
    }

    public LoginPresenter(AppSession store, Activity activity, LoginListener listener) {
        this(store, listener);
        this.activity = activity;
    }

    /**
     * Every notify helper and handler checks for a null listener first, so with no listener the
     * results are dropped, apart from the client refresh in onCurrentUser.
     */
    public interface LoginListener {
        void onClientResult(Client client, Exception error);
        void onUserResult(User user, Exception error);

        /**
         * Called after the user was converted and the username was not an email address.
         *
         * @param user     {@link User} object retrieved during conversion.
         * @param password the password used for the conversion.
         */
        void onUserConverted(User user, String password);

        /**
         * Called with the Facebook token when the Facebook login was rejected as unauthorized.
         *
         * @param message
         */
        void onMessage(String message);

        /**
         * Fired from the conversion error path, passing back the username and password that were
         * used for the conversion.
         */
        void onCredentials(String username, String password);

        /**
         * @param engageUser Engage User object.
         */
        void onEngageUser(String username, String password, EngageUser engageUser);

        /**
         * Used only when a Facebook sign-up returns 409 Conflict, through notifyAlreadyLinked.
         */
        void onError(Exception e);

        /**
         * Receives null from the conversion error path, and the username from retryLogin when that
         * retry came from a rejected credential login.
         */
        void onSiteRequired(String username);

        /**
         * Fired from the conversion error path with the same username, password and EngageUser
         * that were passed to convertAccount.
         */
        void onEngageUserConversion(String username, String password, EngageUser engageUser);

        /**
         * Called when a login with credentials starts.
         */
        void onLoginStarted();

        /**
         * Called when the login flow is skipped because there is no user to log in.
         */
        void onSkipped();

        /**
         * Called when a Facebook login starts.
         */
        void onFacebookLoginStarted();
    }

    @Override
    public void initClientStore() {
        // The base setup runs first; a store passed to a constructor is kept, and only a null
        // store is replaced by the singleton for the current context.
        super.initClientStore();
        if (clientStore == null) {
            clientStore = AppSession.getInstance(getContext());
        }
    }

    /**
     * With a user already logged in, only that user is fetched; otherwise a guest token is
     * requested with null credentials, which stores the token and ends in onSkipped.
     */
    public void startLogin() {
        if (SessionManager.isUserLoggedIn()) {
            fetchCurrentUser();
        } else {
            loginWithCredentials(null, null);
        }
    }

    /**
     * Requests a token and then logs in with the given credentials, if any.
     * <p/>
     * On success, call {@link #completeCredentialLogin(String, String, Token)}
     *
     * @param username
     * @param password
     */
    public void loginWithCredentials(String username, String password) {
        if (listener != null) {
            listener.onLoginStarted();
        }

        // On success the token is stored and the login goes on; if the token request fails,
        // handleTokenError clears the client and reports a generic network error through
        // onUserResult.
        ApiRequestManager.getInstance().getTokenApi()
            .requestGuestToken(response -> completeCredentialLogin(username, password, response), error -> handleTokenError(error));
    }

    /**
     * The token is stored before the username check, so even a skipped login leaves a guest token
     * in the session for later calls.
     */
    private void completeCredentialLogin(String username, String password, Token response) {
        //update the tokens
        SessionManager.setToken(response);

        //determine if we have a valid username
        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            //there is no user to login
            clientStore.setClient(null);
            // An empty username or password clears the stored client and ends the flow with
            // onSkipped instead of an error.
            notifySkipped();
        } else {
            // Syncs the user with the guest token; on success loginUser runs with hasConverted
            // false, and on failure handleCredentialLoginError decides between a retry and an
            // error.
            ApiRequestManager.getInstance().getUserApiService()
                .syncUser(username, response, (aVoid) -> onCredentialSyncComplete(username, password, aVoid), error -> handleCredentialLoginError(username, password, error));
        }
    }

    private void onCredentialSyncComplete(String username, String password, Void aVoid) {
        loginUser(username, password, false);
    }

    private void handleCredentialLoginError(String username, String password, VolleyError error) {
        //on a 404, retry the login against the current site
        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
            // For example, a 404 leads to retryLogin with hasConverted false, and a successful
            // site login there then calls onEngageUser with an EngageUser built from the returned
            // token and the password.
            retryLogin(username, password, false);
        } else {
            clientStore.setClient(null);
            SessionManager.setUser(null);
            // The VolleyError is not null here, so notifyUserError hands it to the listener as it
            // is, without the invalid-login message.
            notifyUserError(null, error);
        }
    }

    private void handleTokenError(VolleyError error) {
        //cannot load token
        clientStore.setClient(null);
        // The VolleyError is not used; the listener gets only the generic network operation error
        // text.
        notifyNetworkError(null);
    }

    /**
     * Log in using the given username and password.
     *  @param usernameOrEmail
     * @param password
     * @param hasConverted
     */
    private void loginUser(String usernameOrEmail, String password, boolean hasConverted) {
        // Both callbacks carry the credentials and hasConverted along, so the success path and the
        // 401 retry can use them without any shared state.
        SessionManager.login(usernameOrEmail, password, (token) -> onLoggedIn(usernameOrEmail, password, hasConverted, token), error -> handleLoginError(usernameOrEmail, password, hasConverted, error));
    }

    /**
     * The site list is requested first, and the analytics event is sent right away, before the
     * sites arrive, so it records the login itself and not the site check.
     */
    private void onLoggedIn(String username, String password, boolean hasConverted, Token token) {
        // load the user's site list
        ClientDataService.getInstance().getUserSites(sites -> onSitesLoaded(username, password, sites), error -> onSyncFailed(error));

        AnalyticsTracker.getInstance().trackEvent("(Login) | Logged in with username and email",
            "User exists", true,
            "Required conversion", hasConverted,
            "Error", false);
    }

    private void onSitesLoaded(String username, String password, List<UserSite> response) {
        // For example, with the gym site id "42" and a list that holds site 42, the user is
        // fetched at once; if site 42 is missing, the user logs in to that site, the site is
        // added, and then the user is fetched.
        String currentSite = clientStore.getGym().getSiteid();
        if (!containsSite(response, currentSite)) {
            SessionManager.loginToSite(username, password, currentSite, token -> syncUserInfo(currentSite, token), error -> onLoginFailed(error));
        } else {
            fetchCurrentUser();
        }
    }

    private void syncUserInfo(String currentSite, Token response) {
        ApiRequestManager.getInstance().getUserApiService()
            .addSite(currentSite, response, result -> onSyncComplete(result), error -> onFetchFailed(error));
    }

    private void onSyncComplete(Void result) {
        fetchCurrentUser();
    }

    /**
     * onFetchFailed, onLoginFailed and onSyncFailed all fall back the same way, so a failure
     * anywhere in the site chain still ends in a user fetch.
     */
    private void onFetchFailed(VolleyError error) {
        runFallbackSync();
    }

    private void onLoginFailed(VolleyError error) {
        runFallbackSync();
    }

    private void onSyncFailed(VolleyError error) {
        runFallbackSync();
    }

    private void handleLoginError(String username, String password, boolean hasConverted, VolleyError error) {
        //on a 401, retry the login against the current site if allowed
        if (this.retryOnUnauthorized && error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // hasConverted is always true here, so a successful retry from this path calls
            // onSiteRequired instead of onEngageUser.
            retryLogin(username, password, true);
        } else {
            notifyUserError(null, new ConversionException(error));
            AnalyticsTracker.getInstance().trackEvent("(Login) | Logged in with username and email",
                "User exists", true,
                "Required conversion", hasConverted,
                "Error", true);
        }
    }

    private void runFallbackSync() {
        AppLog.log("Fallback, sync and fetch user info");
        // The sync is started with null callbacks and its result is not waited for;
        // fetchCurrentUser runs at once whether or not the sync succeeds.
        ApiRequestManager.getInstance().getUserApiService()
            .sync(null, null);

        fetchCurrentUser();
    }

    /**
     * The site id is read before the session token request, so the conversion targets the site
     * that was current when it started. A token failure goes to onConvertFailed, while a failed
     * registration goes to handleConvertError.
     */
    public void convertAccount(String username, String password, EngageUser engageUser) {
        final String currentSite = clientStore.getGym().getSiteid();

        ApiRequestManager.getInstance().getTokenApi()
            .requestSessionToken(new Response.Listener<Token>() {
                @Override
                public void onResponse(Token response) {
                    handleToken(response);
                }

                // Called only from onResponse; it registers the EngageUser at the captured site,
                // using the session token just received.
                public void handleToken(Token response) {
                    ApiRequestManager.getInstance().getUserApiService()
                        .registerEngageUser(currentSite, response, engageUser, user -> handleConvertedUser(username, password, user), error -> handleConvertError(username, password, engageUser, error));
                }

                private void handleConvertedUser(String username, String password, User user) {
                    // The new user's id is sent with the conversion event, and a second prompt
                    // event records the conversion as having no error.
                    int userID = user.getId();
                    Map<String, String> prop = new HashMap<String, String>();
                    prop.put("Action", "User Converted to Connect");
                    prop.put("UserID", String.valueOf(userID));
                    AnalyticsTracker.getInstance().trackEvent("Conversion", prop);

                    AnalyticsTracker.getInstance().trackEvent("(Login) | Prompt",
                        "MBAcctConvert", true,
                        "Error", false);

                    if (Pattern.matches("(?i)[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?", username)) {
                        //username was an email address, we can login immediately
                        loginUser(username, password, true);
                    } else {
                        if (listener != null) {
                            listener.onUserConverted(user, password);
                        }
                    }
                }

                private void handleConvertError(String username, String password, EngageUser engageUser, VolleyError error) {
                    // Stays 0 when the error body cannot be parsed, so the prompt event at the end
                    // then reports an error code of 0.
                    int errorCode = 0;
                    ErrorCodeResponse res = NetworkHelper.parseErrorResponse(error);
                    if (res != null) {
                        errorCode = res.ErrorCode;
                        // Only these three codes are routed to a listener callback; any other
                        // code, like an unparsed error, ends in the generic network error.
                        switch (errorCode) {
                            case 329:
                                if (listener != null) {
                                    listener.onSiteRequired(null);
                                }
                                break;
                            case 354:
                                if (listener != null) {
                                    listener.onCredentials(username, password);
                                }
                                break;
                            case 618:
                                if (listener != null) {
                                    listener.onEngageUserConversion(username, password, engageUser);
                                }
                                break;
                            default:
                                //something went wrong
                                notifyNetworkError(null);
                        }
                    } else {
                        notifyNetworkError(null);
                    }

                    // Both analytics events are sent for every conversion error, whichever branch
                    // was taken above.
                    AnalyticsTracker.getInstance().trackEvent("(Login) | Logged in with username and email",
                        "User exists", "Requires Conversion",
                        "Error", true);

                    AnalyticsTracker.getInstance().trackEvent("(Login) | Prompt",
                        "MBAcctConvert", true,
                        "Error", true,
                        "ErrorCode", errorCode);
                }
            }, error -> onConvertFailed(error));
    }

    /**
     * This handles a failed conversion token request, as opposed to a failed registerEngageUser call.
     */
    private void onConvertFailed(VolleyError error) {
        // Reports only the generic network error text, through onUserResult with a null user.
        notifyNetworkError(null);
    }

    /**
     * Retry login with the given credentials against the current site.
     *  @param username
     * @param password
     * @param hasConverted
     */
    private void retryLogin(final String username, final String password, final boolean hasConverted) {
        // Logs in to the site currently stored in the gym; the hasConverted flag chooses which
        // listener callback gets the resulting token.
        SessionManager.loginToSite(username, password, clientStore.getGym().getSiteid(),
            (response) -> handleLoginCodeToken(password, hasConverted, username, response),
            (error) -> onLoginFailure(error)
        );

    }

    private void handleLoginCodeToken(String password, boolean hasConverted, String username, Token response) {
        // The EngageUser pairs the site login token with the password, and it is built even when
        // it goes unused because hasConverted is true or there is no listener.
        EngageUser engageUser = new EngageUser(response, password);
        if (listener != null) {
            // hasConverted is true after a 401 retry from handleLoginError and false after a 404
            // retry from handleCredentialLoginError.
            if (hasConverted) {
                listener.onSiteRequired(username);
            } else {
                listener.onEngageUser(username, password, engageUser);
            }
        }
    }

    private void onLoginFailure(VolleyError error) {
        // A failed site login clears the client, and notifyClientError wraps the VolleyError in a
        // ConversionException.
        clientStore.setClient(null);
        notifyClientError(null, error);
    }

    private Context getContext() {
        // Uses the activity if one was given, otherwise the fragment's activity, and the
        // Application instance when neither is set.
        return activity != null ? activity : fragment != null ? fragment.getActivity() : Application.getInstance();
    }

    private void notifySkipped() {
        if (listener != null) {
            listener.onSkipped();
        }
    }

    private void notifyUserSuccess(User user) {
        if (listener != null) {
            listener.onUserResult(user, null);
        }
    }

    private void notifyClientError(final Client client, final Exception error) {
        //display failure message
        Exception message = error instanceof VolleyError ? new ConversionException((VolleyError) error) : new ErrorMessage(getContext().getString(R.string.dialog_invalid_login_message), error);
        if (listener != null) {
            listener.onClientResult(client, message);
        }
    }

    private void notifyUserError(final User user, Exception error) {
        // A null error is replaced by the invalid-login message, so the listener always receives
        // an exception on this path.
        if (error == null) {
            error = new ErrorMessage(getContext().getString(R.string.dialog_invalid_login_message));
        }
        //display failure message
        if (listener != null) {
            listener.onUserResult(user, error);
        }
    }

    private void notifyNetworkError(final User user) {
        // A fresh exception with the network operation error text; the cause of the failure is not
        // attached.
        Exception exception = new Exception(getContext().getString(R.string.network_operation_error));
        if (listener != null) {
            listener.onUserResult(user, exception);
        }
    }

    /**
     * Log in with the saved Facebook token if it is valid and has the email permission,
     * otherwise start the Facebook login asking for the email permission.
     */
    public void loginWithFacebook() {
        AccessToken savedAccessToken = AccessToken.getCurrentAccessToken();
        // A saved token is reused only while it is not expired and still grants the email
        // permission; in any other case the Facebook login dialog is started again.
        if (savedAccessToken == null || savedAccessToken.isExpired() || !savedAccessToken.getPermissions().contains("email")) {
            //need to request the email info to identify the user
            List<String> perm = Collections.singletonList("email");
            if (activity != null) {
                // The result comes back through onActivityResult, callbackManager and
                // facebookCallback, which continues with completeFacebookLogin.
                LoginManager.getInstance().logInWithReadPermissions(activity, perm);
            } else {
                LoginManager.getInstance().logInWithReadPermissions(fragment, perm);
            }
        } else {
            completeFacebookLogin(savedAccessToken.getToken());
        }
    }

    /**
     * Log in with the given Facebook token.
     * @param token
     */
    private void completeFacebookLogin(String token) {
        // onFacebookLoginStarted fires before the server call, for a saved token, a newly granted token and a
        // finished Facebook sign-up alike.
        if (listener != null) {
            listener.onFacebookLoginStarted();
        }

        // The Facebook token is sent as is; the error handler keeps it so that a 401 can pass it
        // on to the listener.
        SessionManager.loginWithFacebook(token, (response) -> onFacebookSignedIn(response), (error) -> onFacebookLoginError(token, error));
    }

    private void onFacebookSignedIn(Token response) {
        // Logging out of the Facebook SDK clears its current access token, so a later
        // loginWithFacebook starts a new Facebook login.
        LoginManager.getInstance().logOut();
        fetchCurrentUser();

        AnalyticsTracker.getInstance().trackEvent("(Login) | Login with Facebook tapped",
            "Error", false);
    }

    private void onFacebookLoginError(String facebookToken, VolleyError error) {
        LoginManager.getInstance().logOut();
        // A 401 hands the Facebook token to the listener through onMessage without clearing the
        // session; any other failure clears the client and the user and reports the error message.
        if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            if (listener != null) {
                listener.onMessage(facebookToken);
            }
        } else {
            //display failure message
            ErrorMessage exception = new ErrorMessage(error.getMessage(), error);
            clientStore.setClient(null);
            SessionManager.setUser(null);
            notifyUserError(null, exception);
        }

        AnalyticsTracker.getInstance().trackEvent("(Login) | Login with Facebook tapped",
            "Error", true);
    }

    public void fetchCurrentUser() {
        // Without a logged-in user nothing is requested and the listener gets onSkipped.
        if (SessionManager.isUserLoggedIn()) {
            ApiRequestManager.getInstance().getUserApiService()
                .fetchUser(user -> onCurrentUser(user), error -> onCurrentUserError(error));
        } else {
            notifySkipped();
        }
    }

    /**
     * The stored client is cleared on every user fetch. A later loadClients therefore sees no
     * client and may run the site check. Without a listener to go on from the user (the
     * verify-email gate), the clients are loaded again here.
     */
    private void onCurrentUser(User user) {
        // The user is stored before the listener is told, so listener code can already read it
        // from SessionManager.
        SessionManager.setUser(user);
        clientStore.setClient(null);
        notifyUserSuccess(user);
        if (listener == null) {
            // With a listener, loading clients is left to the listener; without one, the refresh
            // runs here.
            refreshClients();
        }
    }

    private void onCurrentUserError(VolleyError error) {
        notifyUserError(null, error);
    }

    /**
     * Short form of fetchClients(true) that uses the presenter's own listener.
     */
    public void refreshClients() {
        fetchClients(true);
    }

    public void fetchClients(boolean refresh) {
        // Passes the presenter's listener; callers that want results elsewhere call loadClients
        // with their own listener.
        loadClients(refresh, listener);
    }

    /**
     * Request details for the current client.
     * <p/>
     * If creating an account is allowed, the user is verified and the store has no client yet,
     * the user's site list is loaded first; when it does not contain the current site the
     * clients request also checks for convert errors.
     *
     * @param refresh
     * @param loginListener A {@link LoginListener} instance to notify on results for this request.
     */
    public void loadClients(final boolean refresh, final LoginListener loginListener) {
        //read gym settings to check if AccountCreate is allowed
        GymSettings settings = null;
        // With no gym there are no settings, and allowAccountCreate is false, so only the direct
        // clients request can run.
        if (clientStore.getGym() != null) {
            settings = clientStore.getGym().getSettings();
        }
        boolean allowAccountCreate = settings != null ? settings.getEnableCreateAccount() : false;

        final boolean verified = SessionManager.getUser() != null && SessionManager.getUser().isVerified();
        // For example, a verified user at a gym that allows account creation, with no stored
        // client, gets the site check first; if any of the three is false, the clients request
        // goes out without the convert check.
        boolean allowUserConversion = verified && allowAccountCreate && !clientStore.hasClient();
        if (allowUserConversion) {
            ClientDataService.getInstance().getUserSites(response -> onSitesChecked(refresh, loginListener, response), error -> onSitesError(refresh, loginListener, error));
        } else {
            sendClientsRequest(refresh, loginListener, false);
        }
    }

    private void onSitesChecked(boolean refresh, LoginListener loginListener, List<UserSite> response) {
        //if the site list doesn't contain the current site,
        //then check for convert errors
        boolean shouldCheckForEngageConvert = !containsSite(response, clientStore.getGym().getSiteid());

        sendClientsRequest(refresh, loginListener, shouldCheckForEngageConvert);
    }

    private void onSitesError(boolean refresh, LoginListener loginListener, VolleyError error) {
        //if we errored while checking the site list, then check for convert errors
        sendClientsRequest(refresh, loginListener, true);
    }

    private void sendClientsRequest(boolean refresh, LoginListener loginListener, boolean checkForEngagUserConvert) {
        // The clients request needs a logged-in user; without one the flow ends in onSkipped.
        if (SessionManager.isUserLoggedIn()) {
            if (loginRequest != null) {
                // Cancelling the earlier request means only the latest one goes on to set the
                // stored client and reach its listener.
                loginRequest.cancel();
            }

            loginRequest = new ClientsRequest(
                error -> onClientsError(loginListener, error),
                response -> onClientsLoaded(loginListener, response),
                refresh, checkForEngagUserConvert);
            loginRequest.execute();
        } else {
            notifySkipped();
        }
    }

    private void onClientsError(LoginListener loginListener, VolleyError error) {
        loginRequest = null;
        clientStore.setClient(null);

        // A 1xx status is reported as no client and no error; any other status, or a missing
        // network response, becomes the server data error with the VolleyError as its cause.
        if (error.networkResponse != null && error.networkResponse.statusCode >= 100 && error.networkResponse.statusCode < 200) {
            loginRequest = null;
            clientStore.setClient(null);
            if (loginListener != null) {
                loginListener.onClientResult(null, null);
            }
        } else {
            Exception exception = new ErrorMessage(getContext().getString(R.string.server_data_error), error);
            if (loginListener != null) {
                loginListener.onClientResult(null, exception);
            }
        }
    }

    private void onClientsLoaded(LoginListener loginListener, GetClientsResponse response) {
        // The client from the response is stored even when no listener is given, so later checks
        // through hasClient see it.
        Client client = response.getClient();
        loginRequest = null;
        clientStore.setClient(client);
        if (loginListener != null) {
            loginListener.onClientResult(client, null);
        }
    }

    /**
     * Returns true if the given site id matches a valid site in the list.
     *
     * @param sites
     * @param userSiteId
     * @return
     */
    private boolean containsSite(List<UserSite> sites, String userSiteId) {
        // Returns false for an id that does not parse, such as "abc" or null, and for a null or
        // empty list; "42" is found only when some site's id equals 42.
        int siteId;

        try {
            siteId = Integer.parseInt(userSiteId);
        } catch (NumberFormatException e) {
            return false;
        }

        if (sites != null && sites.size() > 0) {
            //determine if the site list contains the given site id
            for (UserSite rawSite : sites) {
                if (rawSite.getSiteId() == siteId) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering here links the LoginManager results to facebookCallback; results forwarded
        // before onCreate reach no callback.
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Needed so the Facebook SDK receives the login activity's result and calls
        // facebookCallback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            AccessToken accessToken = loginResult.getAccessToken();

            // A newly granted token goes through the same server login as a saved one.
            completeFacebookLogin(accessToken.getToken());
        }

        @Override
        public void onCancel() {
        }

        // onError reports through notifyClientError, so the listener gets the invalid login
        // message. onCancel does nothing, so no listener callback fires for it.
        @Override
        public void onError(FacebookException e) {
            notifyClientError(null, e);

            AnalyticsTracker.getInstance().trackEvent("(Login) | Login with Facebook tapped",
                "Error", true);
        }
    };

    /**
     * Cancels the clients and forgot-password requests still running.
     */
    @Override
    public void cancelRequests() {
        // Each request is cancelled and set to null, so calling this again does nothing and later
        // completion handlers find no request to clear.
        if (loginRequest != null) {
            loginRequest.cancel();
            loginRequest = null;
        }
        if (forgotPasswordRequest != null) {
            forgotPasswordRequest.cancel();
            forgotPasswordRequest = null;
        }
    }

    @Override
    public void clearListener() {
        // Only the AuthCallback is cleared; the LoginListener given to the constructor still
        // receives results.
        setCallback(null);
    }

    public void createAccountWithFacebook(final String token) {

        final ApiRequestManager manager = ApiRequestManager.getInstance();
        // Both callbacks capture the manager and the Facebook token, so registration runs with the
        // guest token just received.
        manager.getTokenApi().requestGuestToken(response -> startFacebookRegistration(manager, token, response), error -> onSignupFetchError(error));

    }

    private void startFacebookRegistration(ApiRequestManager manager, final String token, Token response) {
        // Registers at the site stored in the gym; on success the same Facebook token is used to
        // log in through completeFacebookLogin.
        String currentSite = clientStore.getGym().getSiteid();
        manager.getUserApiService()
            .signUpWithThirdParty(currentSite,
                response,
                ThirdPartyProviderSignUpModel.TypeEnum.FACEBOOK,
                token,
                (provider) -> registerWithFacebook(token, provider),
                (error) -> onFacebookSignupError(error));
    }

    private void registerWithFacebook(String token, ThirdPartyProviderSignUpModel provider) {
        //all good
        completeFacebookLogin(token);

        // The success event is sent after the login has started, not after it has finished.
        AnalyticsTracker.getInstance().trackEvent("(Registration) | Connected with Facebook to create a new account",
            "Error", false);
    }

    private void onFacebookSignupError(VolleyError error) {
        //display failure message
        if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_CONFLICT) {
            notifyAlreadyLinked(error);
        } else {
            notifyClientError(null, error);
        }

        AnalyticsTracker.getInstance().trackEvent("(Registration) | Connected with Facebook to create a new account",
            "Error", true);
    }

    private void onSignupFetchError(VolleyError error) {
        //display failure message
        notifyClientError(null, error);
    }

    private void notifyAlreadyLinked(Exception error) {
        LoginManager.getInstance().logOut();
        //display failure message
        String message = getContext().getString(R.string.account_create_from_facebook_signup_already_linked);
        Exception exception = new ErrorMessage(message, error);
        if (listener != null) {
            listener.onError(exception);
        }
    }

    public void fetchUsername(final MessageCallback callback) {
        String siteId = clientStore.getGym().getSiteid();
        // Without a session user no request is made and neither callback method is called.
        if (SessionManager.getUser() != null) {
            ApiRequestManager.getInstance().getUserApiService()
                    .updateSite(siteId, result -> onUsernameFetched(callback, result), error -> onUsernameError(callback, error));
        }
    }

    /**
     * The username is read from the session user after updateSite succeeds and delivered through
     * onMessage.
     */
    private static void onUsernameFetched(final MessageCallback callback, Void aVoid) {
        // The username is read from the session user once updateSite succeeds, not from the update
        // response.
        String username = SessionManager.getUser().getUsername();
        if (callback != null) {
            callback.onMessage(username);
        }
    }

    private static void onUsernameError(final MessageCallback callback, VolleyError error) {
        // Only the error's message text is kept; the VolleyError itself is not attached as a
        // cause.
        ErrorMessage exception = new ErrorMessage(error.getMessage());
        if (callback != null) {
            callback.onError(exception);
        }
    }

    public interface MessageCallback {
        void onError(Exception e);

        void onMessage(String usernameOrEmail);
    }

    public void setRetryOnUnauthorized(boolean retryOnUnauthorized) {
        // Takes effect for logins that fail after this call, since handleLoginError reads the
        // field only when the error arrives.
        this.retryOnUnauthorized = retryOnUnauthorized;
    }

    public interface AuthCallback {
        void onSuccess();

        void onFailure(Exception e);
    }

    /**
     * Sets the current AuthCallback.
     *
     * @param callback A {@link AuthCallback} callback method for registration calls.
     */
    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    public void loginOrRegister(String usernameOrEmail, boolean convertEnabled) {
        // A user already in the session goes straight to the password reset; otherwise the user is
        // synced with the stored token first, and the reset follows on success.
        if (SessionManager.getUser() != null) {
            resetPassword(usernameOrEmail);
        } else {
            ApiRequestManager.getInstance().getUserApiService()
                .syncUser(usernameOrEmail,
                    SessionManager.getToken(),
                    (response) -> onRegistrationDone(usernameOrEmail, response),
                    (error) -> onRegisterError(convertEnabled, usernameOrEmail, error));
        }
    }

    private void onRegistrationDone(String usernameOrEmail, Void result) {
        resetPassword(usernameOrEmail);
    }

    private void onRegisterError(boolean convertEnabled, String usernameOrEmail, VolleyError error) {
        // A 404 leads to a forgot-password request only when convertEnabled is true; other errors,
        // or a 404 with convertEnabled false, go to onFailure.
        if (convertEnabled && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
            requestForgotPassword(usernameOrEmail);
        } else {
            if (callback != null) {
                callback.onFailure(error);
            }
        }
    }

    /**
     * Send a Forgot Password request for the given username or email address.
     *
     * @param usernameOrEmail
     */
    private void requestForgotPassword(String usernameOrEmail) {
        // Stored in the field so that cancelRequests can cancel it while it is running.
        forgotPasswordRequest = new ForgotPasswordRequest(
            usernameOrEmail,
            (error) -> onForgotPasswordError(error),
            (response) -> onForgotPasswordResponse(response)
        );
        forgotPasswordRequest.execute();
    }

    private void onForgotPasswordError(VolleyError error) {
        forgotPasswordRequest = null;
        if (callback != null) {
            callback.onFailure(error);
        }
    }

    private void onForgotPasswordResponse(BaseMindBodyResponse response) {
        // A response that is not successful is reported as an invalid email, with text read from
        // the Application instance rather than from getContext.
        if (response.isSuccess()) {
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            //invalid email address
            if (callback != null) {
                callback.onFailure(new ErrorMessage(Application.getInstance().getString(R.string.forgot_password_invalid_email)));
            }
        }
    }

    private void resetPassword(String usernameOrEmail) {
        // The reset is sent for the current gym site and uses whatever token SessionManager holds
        // at this point.
        String site = clientStore.getGym().getSiteid();
        ApiRequestManager.getInstance().getUserApiService()
                .sendPasswordReset(site, usernameOrEmail, SessionManager.getToken(),
                        (response) -> onResetSuccess(response),
                        (error) -> onResetError(error));
    }

    private void onResetSuccess(Void response) {
        // The empty response body is ignored; success is reported only through onSuccess.
        if (callback != null) {
            callback.onSuccess();
        }
    }

    private void onResetError(VolleyError error) {
        if (callback != null) {
            callback.onFailure(error);
        }
    }

}
