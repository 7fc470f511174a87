/*
 * Holds the app's session in static fields: the auth token, the signed-in user, the Application
 * used for storage and a logout callback. Token and user are cached in memory and kept as JSON in
 * default SharedPreferences under "token_key" and "user_key". The getters fill the cache from
 * storage on first use. Most login paths request a token through ApiRequestManager's token API. On
 * success they mark it as a user token, stamp and save it, and give it to SalesApi before calling
 * the listener. setApplication must run before token or user storage is touched, since those
 * helpers read and write through that Application.
 */
package com.galrelor.data.session;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Response;
import com.weldaza.hardcorepilates.R;
import com.weldaza.fma.util.AnalyticsTracker;
import com.galrelor.android.api.sales.SalesApi;
import com.galrelor.android.util.AuthUtils;
import com.galrelor.android.util.api.service.oauth.AuthToken;
import com.galrelor.contracts.interfaces.TaskCallback;
import com.galrelor.data.api.request.ApiRequestManager;
import com.galrelor.data.api.request.ClientDataService;
import com.galrelor.domain.Token;
import com.galrelor.domain.User;

public class SessionManager {

    /**
     * Set by setApplication. loadUser returns null while it is unset, but the other storage
     * helpers use it directly.
     */
    private static Application application;
    /**
     * Cached token, typed as AuthToken but cast to Token by getToken and isUserLoggedIn. Null
     * means it has not been loaded yet or the session was logged out.
     */
    private static AuthToken token;
    private static User user;
    /**
     * Called by logout with null once the session is cleared; it may be left unset.
     */
    private static TaskCallback<?> logoutCallback;

    public static void setApplication(Application application) {
        SessionManager.application = application;
    }

    /**
     * Loads the stored token only while the cache is null, and passes it to SalesApi at that
     * moment so both hold the same token. If the load yields null, the next call loads again.
     */
    public synchronized static Token getToken() {
        if (token == null) {
            token = loadToken();
            SalesApi.setToken(token);
        }
        return (Token) token;
    }

    /**
     * The memory cache is set first, then analytics are updated, then the user is written to
     * storage. Passing null clears the cache and records an anonymous analytics profile.
     */
    public static void setUser(User newUser) {
        user = newUser;
        trackUserState(newUser);
        saveUser(newUser);
    }

    /**
     * Uses two stores: the private "FMAPref" file for the verified flag, and default preferences
     * for the notification setting, which reads as false when unset.
     */
    private static void trackUserState(User newUser) {
        com.weldaza.fma.Application businessApplication = com.weldaza.fma.Application.getInstance();
        SharedPreferences prefs = businessApplication.getSharedPreferences("FMAPref", Context.MODE_PRIVATE);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(businessApplication);
        boolean pushEnabled = sharedPref.getBoolean(businessApplication.getString(R.string.preference_key_notification), false);

        if (newUser != null) {
            AnalyticsTracker.getInstance().setUserId(newUser.getId());
            AnalyticsTracker.getInstance().setUserProperties(
                "Push Notification State", pushEnabled,
                "Verified", newUser.isVerified(),
                "Exchange user", newUser.isExchangeUser(),
                "Opted in to marketing", newUser.isMarketingOptIn(),
                "State", newUser.getState(),
                "City", newUser.getCity(),
                "Gender", newUser.getGender(),
                "Country", newUser.getCountry(),
                "Is anonymous", false);

            // Verification is tracked only for users with a username. The flag defaults to true
            // when absent, so the event fires only when a stored false meets a verified user. For
            // example, a user saved unverified (flag false) who later arrives verified triggers it
            // once; the flag then becomes true.
            if (newUser.getUsername() != null) {
                if (!newUser.isVerified()) {
                    prefs.edit().putBoolean("MBAuth.UserVerified", false).apply();

                } else {
                    if (!prefs.getBoolean("MBAuth.UserVerified", true)) {
                        AnalyticsTracker.getInstance().trackEvent("(Registration) | User verified account");
                    }
                    prefs.edit().putBoolean("MBAuth.UserVerified", true).apply();
                }
            }

        } else {
            // For a null user the analytics profile is reset and then marked anonymous.
            AnalyticsTracker.getInstance().reset();
            AnalyticsTracker.getInstance().setUserProperties("Is anonymous", true);
            //we can consider that anonymous user is verified
            prefs.edit().putBoolean("MBAuth.UserVerified", true).apply();
        }

    }

    /**
     * Returns the cached user, or else reads storage and caches what it finds. It returns null
     * when neither holds a user, and a later call tries storage again.
     */
    public synchronized static User getUser() {
        if (user != null) {
            return user;
        } else if (loadUser() != null) {
            user = loadUser();
            return user;
        } else {
            return user;
        }
    }

    /**
     * This also fills the cache from storage and, as getToken does, passes the token to SalesApi.
     * Only state User counts as logged in, so an Access token returns false.
     */
    public static boolean isUserLoggedIn() {
        if (token == null) {
            token = loadToken();
            SalesApi.setToken(token);
        }
        return (token != null && ((Token) token).getState() == Token.TokenState.User);
    }

    /**
     * On success the state is set to User before caching. The token is stamped, saved and handed
     * to SalesApi before the listener runs, so the listener sees a complete session. Errors go
     * straight to errorListener without touching any state.
     */
    public static void login(String username, String password, Response.Listener<Token> listener, Response.ErrorListener errorListener) {
        ApiRequestManager apiManager = ApiRequestManager.getInstance();
        Response.Listener<Token> responseListener = new Response.Listener<Token>() {
            @Override
            public void onResponse(Token token) {

                token.setState(Token.TokenState.User);
                SessionManager.token = token;
                SessionManager.token.timeStamp();
                saveToken(SessionManager.token);
                SalesApi.setToken(token);

                if (listener != null) {
                    listener.onResponse(token);
                }
            }
        };

        apiManager.getTokenApi().requestTokenWithCredentials(username, password, responseListener, errorListener);

    }

    /**
     * Unlike the other login methods, this only forwards the received token. Nothing is cached,
     * saved or given to SalesApi here, and its state is not set.
     */
    public static void loginWithCode(String code, String codeVerifier, String redirectUri, final Response.Listener<Token> listener, Response.ErrorListener errorListener) {
        ApiRequestManager apiManager = ApiRequestManager.getInstance();
        Response.Listener<Token> responseListener = new Response.Listener<Token>() {
            @Override
            public void onResponse(Token token) {
                if (listener != null) {
                    listener.onResponse(token);
                }
            }
        };

        apiManager.getTokenApi().requestTokenFromCode(code, codeVerifier, redirectUri, responseListener, errorListener);
    }

    /**
     * Exchanges an existing token string for a new token and, on success, stores it the same way
     * login does.
     */
    public static void loginWithToken(String token, Response.Listener<Token> listener, Response.ErrorListener errorListener) {
        ApiRequestManager apiManager = ApiRequestManager.getInstance();
        Response.Listener<Token> responseListener = new Response.Listener<Token>() {
            @Override
            public void onResponse(Token newToken) {

                SessionManager.token = newToken;
                newToken.setState(Token.TokenState.User);
                SessionManager.token.timeStamp();
                saveToken(SessionManager.token);
                SalesApi.setToken(newToken);

                if (listener != null) {
                    listener.onResponse(newToken);
                }
            }
        };

        apiManager.getTokenApi().exchangeToken(token, responseListener, errorListener);

    }

    /**
     * Logs in to the given site with the account's username and password. The token is stored as
     * login stores it.
     */
    public static void loginToSite(String username, String password, String siteId,
                                   Response.Listener<Token> listener, Response.ErrorListener errorListener) {
        ApiRequestManager.getInstance().getTokenApi().requestTokenWithExtraCredentials(username, password, siteId,
                newToken -> storeLoginToken(newToken, listener), errorListener);
    }

    /**
     * Logs in with a Facebook access token. The token is stored as login stores it.
     */
    public static void loginWithFacebook(String facebookToken, Response.Listener<Token> listener,
                                         Response.ErrorListener errorListener) {
        ApiRequestManager.getInstance().getTokenApi().requestTokenWithFacebook(facebookToken,
                newToken -> storeLoginToken(newToken, listener), errorListener);
    }

    /**
     * Shared success path of loginToSite and loginWithFacebook. It sets the same fields in the
     * same order as login's inline listener.
     */
    private static void storeLoginToken(Token newToken, Response.Listener<Token> listener) {
        newToken.setState(Token.TokenState.User);
        token = newToken;
        newToken.timeStamp();
        saveToken(newToken);
        SalesApi.setToken(newToken);

        if (listener != null) {
            listener.onResponse(newToken);
        }
    }

    /**
     * Makes the token the session's token. A token that has no state yet is a fresh token of the
     * token service, not a signed-in user's, so it is stored as an access (guest) token.
     */
    public static void setToken(Token newToken) {
        storeToken(newToken, newToken.getState() != null ? newToken.getState() : Token.TokenState.Access);
    }

    /**
     * Clears memory first, then the verified flag and both stored keys, then client data. Only
     * then does it run the callback, so the callback sees a cleared session. apply updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    public static void logout() {

        token = null;
        user = null;
        com.weldaza.fma.Application businessApplication = com.weldaza.fma.Application.getInstance();
        SharedPreferences prefs = businessApplication.getSharedPreferences("FMAPref", Context.MODE_PRIVATE);
        prefs.edit().remove("MBAuth.UserVerified").apply();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(application);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.remove("token_key");
        editor.remove("user_key");
        editor.apply();

        ClientDataService.getInstance().clear();

        if (logoutCallback != null) {
            logoutCallback.onTaskComplete(null);
        }
    }

    private static void saveToken(AuthToken newToken) {

        // The token is stored as JSON via AuthUtils. apply writes asynchronously, whereas saveUser
        // uses commit, which blocks until the write finishes.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        SharedPreferences.Editor editor = prefs.edit();
        String tokenJSON = AuthUtils.toJson(newToken);
        editor.putString("token_key", tokenJSON);
        editor.apply();
    }

    private static Token loadToken() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        String tokenJSON = prefs.getString("token_key", null);
        return AuthUtils.fromJson(tokenJSON, Token.class);
    }

    private static void saveUser(User user) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        SharedPreferences.Editor editor = prefs.edit();
        String userJSON = AuthUtils.toJson(user);
        editor.putString("user_key", userJSON);
        editor.commit();
    }

    /**
     * Returns null before setApplication has run, and whenever a NullPointerException occurs while
     * reading or parsing.
     */
    private static User loadUser() {

        try {
            if (application == null) {
                return null;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
            String userJSON = prefs.getString("user_key", null);

            return AuthUtils.fromJson(userJSON, User.class);
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * This puts our token into the given state and saves it.
     */

    public static void storeToken(AuthToken authToken, Token.TokenState tokenState) {
        // The token is cached and handed to SalesApi before its state is set. Only Token instances
        // get a state; other AuthToken types are stored as they are.
        token = authToken;
        SalesApi.setToken(token);
        if (token != null && token instanceof Token) {
            ((Token) token).setState(tokenState);
        }

        // A token that already has an expiration is not stamped again.
        if (token.getExpiration() == null) {
            token.timeStamp();
        }

        saveToken(authToken);
    }

    /**
     * This puts our token into a state that says we have a normal user session.
     */

    public static void storeUserToken(AuthToken token) {
        storeToken(token, Token.TokenState.User);
    }

    /**
     * This puts our token into an access state.
     */

    public static void storeAccessToken(AuthToken token) {
        storeToken(token, Token.TokenState.Access);
    }

    /**
     * Replaces any earlier callback, so only one is kept.
     */
    public static void setLogoutCallback(TaskCallback<?> callback) {
        logoutCallback = callback;
    }
}
