/*
 * Sends authenticated HTTP calls through a Volley queue and keeps the bearer token fresh while
 * doing so. Sub-clients build requests with buildRequest and hand them to authorizeAndSend. That
 * method attaches the stored access token, or first runs refreshAuthToken when the token needs a
 * refresh. While a refresh is running, refreshInProgress is set and requests needing a fresh token
 * are parked in pendingRequests. finishTokenRefresh clears the flag, and sendPendingRequests
 * flushes them with whatever token SessionManager then holds. Token calls go through queueRequest
 * or getRequestQueue directly, with no Authorization header, so they are never parked.
 */
package com.galrelor.data.api.request;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.weldaza.fma.Application;
import com.weldaza.fma.util.AnalyticsTracker;
import com.google.gson.Gson;
import com.galrelor.contracts.interfaces.TaskCallback;
import com.galrelor.android.util.api.request.ApiJsonRequest;
import com.galrelor.android.util.api.request.ApiRequest;
import com.galrelor.android.util.api.service.oauth.ApiAuthenticator;
import com.galrelor.android.util.api.service.oauth.AuthToken;
import com.galrelor.converters.ApiTokenPolicy;
import com.galrelor.converters.ApiUrls;
import com.galrelor.converters.NetworkHelper;
import com.galrelor.data.session.SessionManager;
import com.galrelor.domain.RefreshTokenModel;
import com.galrelor.domain.Token;
import com.galrelor.domain.User;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import app.logging.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Contains and manages APIs used to perform operations requiring network access.
 *
 * Use getInstance to get a reference to an ApiRequestManager.
 */
public class ApiRequestManager implements ApiAuthenticator {

    /**
     * Read once when the class loads, so the Application must already hold its context before
     * anything touches this class; the constructor and the lazy secondary queue both use it.
     */
    private static final Context appContext = Application.getAppContext();

    /**
     * Primary queue: authorized, parked and token requests all land here, and cancelRequests only
     * searches this one.
     */
    private RequestQueue requestQueue;
    /**
     * Null until getSecondaryRequestQueue first runs; built with its own SSL socket factory.
     */
    private RequestQueue secondaryRequestQueue;

    // Singleton instance.
    private static ApiRequestManager instance;

    // Lists used for pending request logic when token is refreshing.
    private ArrayList<ApiJsonRequest<?>> pendingRequests = new ArrayList<>();
    /**
     * True from the start of a refresh call until finishTokenRefresh; authorizeAndSend parks
     * requests only while it is set.
     */
    private AtomicBoolean refreshInProgress = new AtomicBoolean(false);
    /**
     * Each callback here gets the stored token on every flush that finds a token; a flush does not
     * empty this list.
     */
    private List<TaskCallback<AuthToken>> tokenCallbacks = new ArrayList<>();

    // Subclient APIs
    private VisitCancelRequests visitCancelRequests;
    private TokenApi tokenApi;
    private UserApiService userApiService;
    private SiteRequests siteRequests;
    private ClassRequests classRequests;
    private RatingApi ratingApi;
    private EnrollmentRequests enrollmentRequests;


    /**
     * One Gson shared with the sub-clients through getGson, so request bodies are serialized the
     * same way everywhere.
     */
    private Gson gson = new Gson();
    /**
     * TokenApi tags its token requests with this activity; it stays null until setCurrentActivity
     * is called.
     */
    private static FragmentActivity currentActivity;
    /**
     * Written by setAuthRefreshing and cleared when authorizeAndSend delivers a token; whether a
     * request is parked is decided by refreshInProgress, not by this flag.
     */
    private static boolean authRefreshing;
    private static int cachedIndex = -1;

    /**
     * Private so getInstance is the only way to get a manager; the primary queue exists from
     * construction on.
     */
    private ApiRequestManager() {
        initRequestQueue(appContext);
    }

    public static synchronized void setAuthRefreshing(boolean isRefreshing) {
        authRefreshing = isRefreshing;
    }

    public static FragmentActivity getCurrentActivity() {
        return currentActivity;
    }

    public static synchronized void setCurrentActivity(FragmentActivity currentActivity) {
        ApiRequestManager.currentActivity = currentActivity;
    }

    /**
     * Synchronized on the class, so concurrent first calls still create a single manager.
     */
    public static synchronized ApiRequestManager getInstance() {
        if (instance == null) {
            instance = new ApiRequestManager();
        }
        return instance;
    }

    public static User getUser() {
        User user = SessionManager.getUser();
        // The placeholder is returned but not stored, so each call made without a session user
        // yields a new empty User.
        if (user == null) { // Make sure user is set to something
            user = new User();
        }
        return user;
    }

    public Gson getGson(){
        return gson;
    }

    /**
     * Cancels matching requests on the primary queue only; a null url does nothing.
     */
    public void cancelRequests(final String url) {
        if (url == null) {
            return;
        }

        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // Exact string match, so a URL differing only in its query string or case is left
                // running.
                return (request.getUrl().equals(url));
            }
        });
    }

    public void initRequestQueue(Context context) {
        requestQueue = Volley.newRequestQueue(context, new HurlStack());
    }

    public void initSecondaryRequestQueue(Context context) {
        secondaryRequestQueue = Volley.newRequestQueue(context,
                new HurlStack(null, NetworkHelper.defaultSslSocketFactory()));
    }

    /**
     * Each sub-client getter creates its client once, lazily and under this manager's lock. It
     * passes this manager in, so all clients share its queue and token handling.
     */
    public synchronized VisitCancelRequests getVisitCancelRequests() {
        if (visitCancelRequests == null) {
            visitCancelRequests = new VisitCancelRequests(this);
        }

        return visitCancelRequests;
    }

    public synchronized TokenApi getTokenApi() {
        if (tokenApi == null) {
            tokenApi = new TokenApi(this);
        }

        return tokenApi;
    }

    public synchronized UserApiService getUserApiService() {
        if (userApiService == null) {
            userApiService = new UserApiService(this);
        }

        return userApiService;
    }

    public synchronized SiteRequests getSiteRequests() {
        if (siteRequests == null) {
            siteRequests = new SiteRequests(this);
        }

        return siteRequests;
    }

    public synchronized ClassRequests getClassRequests() {
        if (classRequests == null) {
            classRequests = new ClassRequests(this);
        }

        return classRequests;
    }

    public synchronized RatingApi getRatingApi() {
        if (ratingApi == null) {
            ratingApi = new RatingApi(this);
        }

        return ratingApi;
    }

    public synchronized EnrollmentRequests getEnrollmentRequests() {
        if (enrollmentRequests == null) {
            enrollmentRequests = new EnrollmentRequests(this);
        }

        return enrollmentRequests;
    }

    /**
     * Delivers the current token, refreshing it first when it needs a refresh.
     * @param tokenListener
     * @param errorListener
     */
    @Override
    public synchronized void refreshAuthToken(@NonNull final Response.Listener<AuthToken> tokenListener,
                                              @NonNull final Response.ErrorListener errorListener) {

        // A missing token fails at once with a synthetic 401 response, without touching the
        // network or the refresh flag.
        final Token token = SessionManager.getToken();
        if (token == null) {
            errorListener.onErrorResponse(new VolleyError(new NetworkResponse(401, null, false, 0, null)));
            return;
        }

        if (token.needsRefresh()) {
            // Set before the refresh is queued, so an authorizeAndSend that runs before the
            // response arrives sees a refresh in progress and parks its request.
            refreshInProgress.set(true);
            AppLog.log("Refreshing user token...");

            // Captured before the call and copied onto the new token, so the stored token keeps
            // the state the old one had.
            final Token.TokenState state = token.getState();

            // queueRequest sends straight to the queue without an Authorization header; routing
            // through authorizeAndSend would park the refresh call itself or start another refresh
            // for it.
            queueRequest(Request.Method.POST,
                    ApiUrls.getTokenUrl(),
                    Token.class,
                    ApiUrls.getTokenHeaders(),
                    new RefreshTokenModel(token.getRefreshToken()),
                    new Response.Listener<Token>() {
                        @Override
                        public void onResponse(Token refreshedToken) {
                            // A response without an access token counts as a failure and is
                            // reported as a synthetic 500.
                            if (refreshedToken != null && refreshedToken.getAccessToken() != null) {
                                refreshedToken.timeStamp();
                                refreshedToken.setState(state);
                                AppLog.log("Refresh Token received");
                                SessionManager.storeToken(refreshedToken, state);
                                tokenListener.onResponse(refreshedToken);
                            } else {
                                AppLog.log("ERROR Refreshing user token: invalid response");
                                errorListener.onErrorResponse(new VolleyError(new NetworkResponse(500, null, false, 0, null)));
                            }
                            // Runs on both branches, after the caller's listener, so parked
                            // requests go out only once the new token is stored or the refresh has
                            // failed.
                            finishTokenRefresh();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            AppLog.log("ERROR Refreshing user token");
                            errorListener.onErrorResponse(error);
                            // Parked requests are still flushed after a failure, using whatever
                            // token is stored; with none left they fail.
                            finishTokenRefresh();
                        }
                    });
        } else {
            // A token that needs no refresh is handed over at once, and refreshInProgress is left
            // unchanged.
            tokenListener.onResponse(token);
        }
    }

    /**
     * Clears the flag before flushing, so requests that arrive after this point are sent rather
     * than parked.
     */
    public void finishTokenRefresh() {
        refreshInProgress.set(false);
        sendPendingRequests();
    }

    /**
     * Each parked request gets the stored access token at flush time. When no token is stored
     * (the failed refresh ended the session), each parked request fails with a 401, as
     * authorizeAndSend fails a request without a token, and no token callback runs.
     */
    public synchronized void sendPendingRequests() {
        if (SessionManager.getToken() != null) {
            for (ApiJsonRequest pending : pendingRequests) {
                pending.addHeader("Authorization", "Bearer " + SessionManager.getToken().getAccessToken());
                requestQueue.add(pending);
            }
            pendingRequests.clear();

            // Callbacks run after the parked requests are enqueued, not after they complete.
            for (TaskCallback<AuthToken> callback : tokenCallbacks) {
                callback.onTaskComplete(SessionManager.getToken());
            }
        } else {
            for (ApiJsonRequest pending : pendingRequests) {
                pending.deliverError(new VolleyError(new NetworkResponse(401, null, false, 0, null)));
            }
            pendingRequests.clear();
        }
    }

    /**
     * Example: with an expiring token and no refresh running, the first call starts a refresh. A
     * second call arriving after refreshInProgress is set gets parked. Both are sent once the
     * refresh finishes, the first by its token listener and the second by the flush.
     */
    public synchronized void authorizeAndSend(final ApiJsonRequest request, final Context context) {
        final Token token = SessionManager.getToken();
        if (null == token) {
            request.deliverError(new VolleyError(new NetworkResponse(401, null, false, 0, null)));
            return;
        }

        // Only a request whose token needs a refresh is parked; with a valid token the request
        // skips parking even mid-refresh, and refreshAuthToken hands the token straight back.
        if (token.needsRefresh() && isTokenRefreshing()) {
            AppLog.log("Queueing request: %s", request.getUrl());
            this.pendingRequests.add(request);
            return;
        }

        refreshAuthToken(
                new Response.Listener<AuthToken>() {
                        @Override
                        public void onResponse(AuthToken authToken) {
                            authRefreshing = false;
                            request.addHeader("Authorization", "Bearer " + authToken.getAccessToken());
                            requestQueue.add(request);
                        }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On refresh failure the stored token is read again; if a valid token was
                        // stored meanwhile, the request still goes out with it.
                        Token retriedToken = SessionManager.getToken();
                        if(retriedToken != null && !retriedToken.needsRefresh()) {
                            request.addHeader("Authorization", "Bearer " + retriedToken.getAccessToken());
                            requestQueue.add(request);

                        } else {
                            // Otherwise ApiTokenPolicy decides whether the session ends. If it
                            // does, the event is tracked, the session is logged out and the caller
                            // sees a 401 in place of the original error.
                            if (ApiTokenPolicy.shouldLogOut(context)) {
                                Map<String, String> dataMap = new HashMap<>();
                                dataMap.put("Action", "TokenExpired");
                                AnalyticsTracker.getInstance().trackEvent("Auth", dataMap);

                                AppLog.log("Token received from refresh call is null, user must log out.");
                                SessionManager.logout();

                                error = new VolleyError(new NetworkResponse(401, null, false, 0, null));
                                request.deliverError(error);
                            } else {
                                request.deliverError(error);
                            }
                        }
                    }
                });
    }

    /**
     * Same as sendRequestWithBody with a null body, so the request carries no body.
     */
    public <T> ApiRequest<T> sendRequest(int method, String path, Class<T> containerType,
                                         Map<String, String> headers,
                                         Response.Listener<T> successListener, Response.ErrorListener errorListener) {
        return sendRequestWithBody(method, path, containerType, headers, null, successListener, errorListener);
    }

    public <T> ApiRequest<T> sendRequestWithBody(int method, String path, Class<T> containerType,
                                                 Map<String, String> headers, Object protoBody,
                                                 Response.Listener<T> successListener, Response.ErrorListener errorListener) {
        ApiRequest<T> request = buildRequest(method, path, containerType, headers, protoBody, successListener, errorListener);
        // Always authorizes with the application context, so ApiTokenPolicy sees appContext rather
        // than any activity.
        authorizeAndSend(request, appContext);
        return request;
    }

    /**
     * Unlike sendRequest, enqueues without an Authorization header and regardless of any refresh
     * in progress.
     */
    public <T> ApiRequest<T> queueRequest(int method, String path, Class<T> containerType,
                                          Map<String, String> headers, Object protoBody,
                                          Response.Listener<T> successListener, Response.ErrorListener errorListener) {
        ApiRequest<T> request = buildRequest(method, path, containerType, headers, protoBody, successListener, errorListener);
        requestQueue.add(request);
        return request;
    }

    public <T> ApiRequest<T> buildRequest(int method, String path, Class<T> containerType, Map<String, String> headers,
                                          Object protoBody, Response.Listener<T> successListener, Response.ErrorListener errorListener) {
        String body = null;

        // A null body object leaves the request body null; otherwise it is serialized with the
        // shared Gson.
        if (protoBody != null) {
            Gson g = this.getGson();
            // Since g is declared Gson, the instanceof test holds for any non-null instance, so
            // this takes the GsonInstrumentation.toJson branch.
            body = !(g instanceof Gson) ? g.toJson(protoBody) : GsonInstrumentation.toJson(g, protoBody);
        }
        return new ApiRequest<>(method, path,
                containerType, headers, body, successListener, errorListener);
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public RequestQueue getSecondaryRequestQueue() {
        // Built on first use rather than in the constructor.
        if (secondaryRequestQueue == null) {
            initSecondaryRequestQueue(appContext);
        }

        return secondaryRequestQueue;
    }

    /**
     * ApiAuthenticator interface
     */
    @Override
    public boolean isTokenRefreshing() {
        return refreshInProgress.get();
    }

    @Override
    public void addTokenCallback(TaskCallback callback) {
        // Duplicates by equals are skipped, so registering a callback twice still calls it only
        // once per flush.
        if (!tokenCallbacks.contains(callback)) {
            tokenCallbacks.add(callback);
        }
    }
}
