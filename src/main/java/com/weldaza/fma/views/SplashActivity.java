/*
 * Launch screen that works out where the app should go on startup. Each onResume restarts a chain
 * of steps. It asks once for notification permission if Play services are available, checks the
 * API user and app version, and runs an init request that returns the gyms. It then loads the
 * selected gym, logs in through LoginPresenter or falls back to a guest token, and finally slides
 * the watermark out and opens the next screen. The gym id in the shared AppSession and the
 * launch-extras fields decide the destination. onPause cancels the running tasks and detaches the
 * listeners.
 */
package com.weldaza.fma.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.config.AppConfig;
import com.weldaza.fma.data.remote.tasks.InitTask;
import com.weldaza.fma.data.remote.tasks.UserCheckTask;
import com.weldaza.fma.domain.view.GymInfoLoader;
import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.geofence.GeofenceRegistrationReceiver;
import com.weldaza.fma.model.CheckUser;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.InitResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReviewEvent;
import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.GeofenceChecker.CalendarPermissions;
import com.weldaza.fma.util.NetworkUtils;
import com.weldaza.fma.util.NotificationRegistrar;
import com.weldaza.fma.views.dialogs.PasswordDialogFragment;
import com.weldaza.fma.views.schedule.MyClassesFragment;
import com.weldaza.fma.views.schedule.NotificationsFragment;
import com.weldaza.fma.views.schedule.VisitListFragment;
import com.weldaza.hardcorepilates.R;
import com.galrelor.android.util.AuthUtils;
import com.galrelor.contracts.interfaces.TaskCallback;
import com.galrelor.data.api.request.ApiRequestManager;
import com.galrelor.data.session.SessionManager;
import com.galrelor.domain.EngageUser;
import com.galrelor.domain.Token;
import com.galrelor.domain.User;

public class SplashActivity extends FMAActivity implements
        LoginPresenter.LoginListener,
        GymInfoLoader.GymInfoListener {
    /**
     * Request code handled in onActivityResult, where a cancelled result shows the "notifications
     * disabled" dialog.
     */
    private static final int REQ_CHECK_PLAY_SERVICE = 6293107;

    /**
     * CATEGORY expands to "(Application) | ", so the launch event is named "(Application) |
     * Launched application".
     */
    private static final String ANSWERS = "(Application)";
    private static final String CATEGORY = ANSWERS + " | ";
    private static final String ACTION = "App_Version";

    /**
     * Key in the "FMAPref" preferences. It stays false until the user answers the permission
     * dialog once; after that, registration happens without asking.
     */
    private static final String PREF_FIRST_TIME_NOTIFICATION_PERMISSION = "SplashActivity.FIRST_TIME_NOTIFICATION_PERMISSION";

    /**
     * Session shared with the presenter and loader. It holds the selected gym id and gym info, and
     * its client is cleared by the logout callback.
     */
    private AppSession gymManager;
    private LoginPresenter loginPresenter;
    private DialogHelper dialogHelper;
    private UserCheckTask userCheckTask;

    private GymInfoLoader gymInfoLoader;
    private InitTask initTask;

    private View splashView;
    private ImageView watermarkView;
    private String notificationMessage;

    /**
     * Flipped at every animation start and read at its end to set the watermark's visibility.
     * Starting from false, the single slide-out turns it true, so the watermark ends GONE.
     */
    private boolean animating = false;
    /**
     * These three launch extras, together with notificationMessage, pick the destination in
     * navigateToNextScreen. All stay null when the activity is started without extras, which leads
     * to the default main screen.
     */
    private Visit visitCheckIn;
    private String startAction;
    private ReviewEvent reviewEvent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set up before anything else so the getInstance() calls later in this method have a
        // tracker.
        AnalyticsTracker.init(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_page);
        splashView = findViewById(R.id.splash_screen);
        watermarkView = (ImageView) findViewById(R.id.watermark);
        gymManager = getFmaApplication().getSession();

        // MULTIPLY tints the watermark image with the configured colour instead of replacing its
        // pixels.
        watermarkView.setColorFilter(ContextCompat.getColor(this, R.color.watermarkColor), PorterDuff.Mode.MULTIPLY);

        dialogHelper = new DialogHelper(this);

        // Read the launch extras (notification message, visit check-in, start action)
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            notificationMessage = extras.getString("com.weldaza.fma.messaging.EXTRA_MESSAGE");
            if (notificationMessage != null) {
                AnalyticsTracker.getInstance().trackEvent("(Notifications) | Tapped through notification");
            }
            visitCheckIn = extras.getParcelable("AlarmReceiver.EXTRA_VISIT_CHECK_IN");
            startAction = extras.getString("StartAction");
            // The review event is parsed only for the "visitReview" action. The routing condition
            // tests startAction before it reads reviewEvent.
            if ("visitReview".equals(startAction)) {
                reviewEvent = AuthUtils.fromJson(extras.getString("ReviewEvent"), ReviewEvent.class);
            }
        }

        // The activity is the listener for both the presenter and the loader, and their callbacks
        // drive the login and gym-loading steps further down.
        loginPresenter = new LoginPresenter(gymManager, this, this);
        loginPresenter.onCreate(savedInstanceState);

        gymInfoLoader = new GymInfoLoader(gymManager, this);
        gymInfoLoader.onCreate(savedInstanceState);

        AnalyticsTracker.getInstance().trackEvent(CATEGORY + "Launched application",
                ACTION, "4.2.7");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counted on every resume while a notification message is present, separately from the
        // one-time tap event in onCreate.
        if (notificationMessage != null) {
            AnalyticsTracker.getInstance().trackEvent("LaunchedFromNotification");
        }

        // Registered on each resume and set to null in onPause, so a logout clears the session's
        // client only while this screen is in front.
        SessionManager.setLogoutCallback(new TaskCallback<String>() {
            @Override
            public void onTaskComplete(String result) {
                gymManager.setClient(null);
            }
        });
        // Entry point of the startup chain. Because onPause cancels the tasks, returning to this
        // screen starts the chain again from here.
        requestNotificationPermission();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_CHECK_PLAY_SERVICE:
                if (resultCode == RESULT_CANCELED) {
                    showNotificationDialog(R.string.gcm_disabled_notifications);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Whatever the user chooses, the dialog's callback continues with checkUser, so startup goes
     * on without push notifications.
     */
    private void showNotificationDialog(int messageResourceId) {
        dialogHelper.showDontShowAgainDialog(R.string.sorry, messageResourceId, "SplashActivity.DONT_SHOW_AGAIN_PREF",
                (dialog) -> continueAfterDialog(dialog));
    }

    private void continueAfterDialog(DialogInterface dialog) {
        checkUser();
    }

    /**
     * When Play services are missing, checkPlayServices shows a dialog and returns false, and the
     * chain continues from that dialog's callback instead. userId is "" when nobody is logged in.
     */
    private void requestNotificationPermission() {
        if (checkPlayServices()) {
            final User user = SessionManager.getUser();
            final String userId = user != null ? String.valueOf(user.getId()) : "";
            final SharedPreferences preferences = getSharedPreferences("FMAPref", Context.MODE_PRIVATE);
            final boolean firstTimeNotificationPermission = preferences.getBoolean(PREF_FIRST_TIME_NOTIFICATION_PERMISSION, false);
            if (!firstTimeNotificationPermission) {
                dialogHelper.showNotificationPermissionDialog((dialog, which) -> onNotificationPermissionResult(preferences, userId, dialog, which));
            } else {
                NotificationRegistrar.register(this, userId, false);
                checkUser();
            }
        }
    }

    /**
     * The flag is saved whatever the answer, so the dialog appears only on first run. Any button
     * other than positive counts as a denial and unregisters. The choice is also written to the
     * default preferences under the notification key.
     */
    private void onNotificationPermissionResult(SharedPreferences preferences, String userId, DialogInterface dialog, int which) {
        preferences.edit().putBoolean(PREF_FIRST_TIME_NOTIFICATION_PERMISSION, true).apply();
        boolean notificationEnabled;
        if (which != DialogInterface.BUTTON_POSITIVE) {
            AnalyticsTracker.getInstance().trackEvent("PushNotificationDenied");
            notificationEnabled = false;
            NotificationRegistrar.unregister(this);
        } else {
            AnalyticsTracker.getInstance().trackEvent("PushNotificationAccepted");
            notificationEnabled = true;
            NotificationRegistrar.register(this, userId, true);
        }
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean(getString(R.string.preference_key_notification), notificationEnabled)
                .apply();
        checkUser();
    }

    /**
     * The user check sends the API user with the version label "v4.2.7". Success goes to
     * handleCheckUser and failure to an error dialog that finishes the activity.
     */
    private void checkUser() {
        userCheckTask = new UserCheckTask(
                AppConfig.BASE_URL,
                "v4.2.7",
                Application.API_USER,
                (result) -> handleCheckUser(result),
                (error) -> onCheckUserError(error)
        );
        userCheckTask.execute();
    }

    /**
     * Checks run in order: disabled, deprecated, obsolete. A disabled user gets a built
     * InitResponse with API_USER_DISABLED, which routes to the no-gyms dialog and closes the app.
     * A deprecated version offers an update but allows continuing. An obsolete version only offers
     * the store, and no branch of that dialog continues to initializeApp.
     */
    private void handleCheckUser(CheckUser checkUser) {
        if (!checkUser.isEnabled()) {
            InitResponse response = new InitResponse();
            response.setStatus(InitResponse.Status.API_USER_DISABLED);
            gymManager.setGymInfo(null);
            applyInitResponse(response);

        } else if (checkUser.isVersionDeprecated()) {
            showDeprecatedDialog();

        } else if (checkUser.isVersionObsolete()) {
            showUpdateDialog();

        } else {
            initializeApp();

        }
    }

    /**
     * Gym info is dropped before the error dialog, whose button finishes the activity.
     */
    private void onCheckUserError(VolleyError error) {
        gymManager.setGymInfo(null);
        showErrorDialog(error);
    }

    private void showUpdateDialog() {
        dialogHelper.showObsoleteVersionDialog(
                (dialog, which) -> onUpdateDialogClick(dialog, which)
        );
    }

    /**
     * Only the positive button acts, and it opens the store.
     */
    private void onUpdateDialogClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss();
            openPlayStore();

        }
    }

    /**
     * When offline, the update prompt is skipped and startup continues with the current version.
     */
    private void showDeprecatedDialog() {
        if (NetworkUtils.isConnected(this)) {
            dialogHelper.showDeprecatedVersionDialog(
                    (dialog, which) -> onDeprecatedDialogClick(dialog, which)
            );
        } else {
            initializeApp();
        }
    }

    /**
     * Negative continues with the installed version and positive opens the store. Any other button
     * leaves startup waiting.
     */
    private void onDeprecatedDialogClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                initializeApp();
                break;

            case DialogInterface.BUTTON_POSITIVE:
                dialog.dismiss();
                openPlayStore();
                break;
        }
    }

    private void openPlayStore() {
        // The market: scheme is opened for this app's package. resolveActivity returns null when
        // no installed app handles that scheme.
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "market://details?id=" + Application.PACKAGE_NAME));
        if (myIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(myIntent);
        } else {
            // No activity can handle the store intent, so close the app.
            app.logging.AppLog.log("No Intent available to handle action", new Object[0]);
            finish();
        }
    }

    /**
     * The init request returns the gym list and a status that applyInitResponse switches on.
     */
    private void initializeApp() {
        initTask = new InitTask(AppConfig.BASE_URL,
                (result) -> onInitSuccess(result),
                (error) -> onInitError(error)
        );
        initTask.execute();
    }

    private void onInitSuccess(InitResponse response) {
        // Stale gym info is dropped before routing, so the gym is read from the new response or
        // loaded again.
        gymManager.setGymInfo(null);
        applyInitResponse(response);
    }

    private void onInitError(VolleyError error) {
        gymManager.setGymInfo(null);
        showErrorDialog(error);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Tasks are recreated on the next resume, so cancelling here stops late callbacks from
        // acting on a paused screen.
        if (userCheckTask != null) {
            userCheckTask.cancel();
        }

        if (initTask != null) {
            initTask.cancel();
        }

        loginPresenter.clearListener();
        gymInfoLoader.cancelRequests();
        SessionManager.setLogoutCallback(null);
    }

    /**
     * With exactly one gym, its id (index 0) is stored automatically. With many gyms, whatever gym
     * id is already in the session is kept, and null leads to the gym-selection screen. A disabled
     * user and an empty gym list both show the dialog that finishes the activity. Any other status
     * does nothing.
     */
    protected void applyInitResponse(InitResponse response) {
        AppSession.getInstance(this).setGyms(response.getGyms());

        switch (response.getStatus()) {
            case HAS_EXACTLY_A_GYM:
                String gymId = response.getGyms().get(0).getId();
                gymManager.setGymId(gymId);
                selectGymAndRoute();
                break;

            case HAS_MANY_GYMS:
                selectGymAndRoute();
                break;

            case NO_GYMS_AVAILABLE:
            case API_USER_DISABLED:
                dialogHelper.showNoGymsDialog(createFinishListener());
                break;
        }
    }

    private void selectGymAndRoute() {

        // A null id skips loading and navigates straight on, which opens gym selection. Otherwise
        // the loader answers through onGymInfoValid or onFailure.
        String gymId = gymManager.getGymId();
        if (gymId == null) {
            navigateToNextScreen();
        } else {
            gymInfoLoader.loadGym(gymId);
        }
    }

    private void navigateToNextScreen() {
        // The geofence registration broadcast is sent only when CalendarPermissions reports
        // granted.
        if (CalendarPermissions.isGranted(this)) {
            Intent permIntent = new Intent(this, GeofenceRegistrationReceiver.class);
            permIntent.setAction(GeofenceRegistrationReceiver.ACTION_REGISTER);
            sendBroadcast(permIntent);
        }

        // The destination is chosen only after the watermark has slid out. The order of priority
        // is: no gym, notification tap, visit check-in, then visit review. A review opens My
        // Classes only when the logged-in user and the master location both match the event;
        // otherwise the plain main screen opens.
        animateWatermark(false, new Runnable() {
            @Override
            public void run() {
                if (gymManager.getGymId() == null) {
                    // no gym selected
                    ActivityNavigator.startGymSelection(SplashActivity.this);
                } else if (notificationMessage != null) {
                    ActivityNavigator.startMainActivity(SplashActivity.this, NotificationsFragment.class.getName());
                } else if (visitCheckIn != null) {
                    Bundle extras = new Bundle();
                    extras.putParcelable("AlarmReceiver.EXTRA_VISIT_CHECK_IN", visitCheckIn);
                    ActivityNavigator.startMainActivityWithExtras(getApplication(), VisitListFragment.class.getName(), extras);
                } else if ("visitReview".equals(startAction) &&
                        SessionManager.getUser() != null && SessionManager.getUser().getId() == reviewEvent.getUserId() &&
                        Application.getInstance().getSession().getMasterLocationId() == reviewEvent.getMasterLocationId()) {
                    Bundle extras = new Bundle();
                    extras.putString("ReviewEvent", AuthUtils.toJson(reviewEvent));
                    ActivityNavigator.startMainActivityWithExtras(getApplication(), MyClassesFragment.class.getName(), extras);
                } else {
                    ActivityNavigator.startMainActivity(getApplication(), null);
                }
            }
        });
    }

    /**
     * Every error shows the same dialog, and its button closes the activity.
     */
    protected void showErrorDialog(Exception error) {
        dialogHelper.showErrorDialog(createFinishListener());
    }

    /**
     * Any button finishes the activity.
     */
    private DialogInterface.OnClickListener createFinishListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
    }

    /**
     * A user-resolvable Play services problem gets the "disabled" message, and any other failure
     * gets the "unsupported" message. Returning false stops requestNotificationPermission, and the
     * dialog's callback resumes the chain.
     */
    private boolean checkPlayServices() {
        int resultCode = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode != com.google.android.gms.common.ConnectionResult.SUCCESS) {
            if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                showNotificationDialog(R.string.gcm_disabled_notifications);
            } else {
                showNotificationDialog(R.string.gcm_unsupported_notifications);
            }
            return false;
        }

        return true;
    }

    /**
     * Gym info is loaded for all data after the client refresh, whether or not the refresh
     * reported an error.
     */
    @Override
    public void onClientResult(Client client, Exception error) {
        gymInfoLoader.loadAll();
    }

    @Override
    public void onMessage(String message) {
        // noop
    }

    @Override
    public void onError(Exception e) {
        // noop
    }

    @Override
    public void onLoginStarted() {
        // noop
    }

    @Override
    public void onFacebookLoginStarted() {
        // noop
    }

    /**
     * After the success dialog, a login is made with the newly created username and the password
     * that was supplied.
     */
    @Override
    public void onUserConverted(final User user, final String password) {
        // Notify the user that the conversion succeeded, and provide them with a username.
        dialogHelper.showMessageDialog(
                getString(R.string.conversion_success_title),
                getString(R.string.conversion_username_created_email, user.getUsername()),
                (dialog, which) -> onAccountCreatedDialog(user, password, dialog, which)
        );
    }

    private void onAccountCreatedDialog(final User user, final String password, DialogInterface dialog, int which) {
        loginPresenter.loginWithCredentials(user.getUsername(), password);
    }

    /**
     * When the credentials are not found, the single Continue button falls back to a guest session
     * through onSkipped.
     */
    @Override
    public void onCredentials(String username, String password) {
        // Tell the user that the username/password combination doesn't exist
        final SparseArray<CharSequence> labels = DialogHelper.buttonLabels(getString(R.string.button_continue), null, null);

        dialogHelper.showAlertDialog(
                getString(R.string.username_email_address_donotexist_title),
                getString(R.string.username_email_address_donotexist),
                labels, (dialog, which) -> onAccountNotFoundClick(dialog, which));
    }

    private void onAccountNotFoundClick(DialogInterface dialog, int which) {
        // Pretend we didn't have credentials to begin with.
        onSkipped();
    }

    /**
     * A null domain shows a notice, and otherwise the site-account dialog is shown. Both end in
     * onSkipped, so the user continues as a guest.
     */
    @Override
    public void onSiteRequired(String domain) {
        // Tell the user that their account can not be logged in to via the app
        if (domain == null) {
            dialogHelper.showNoticeDialog(
                    R.string.dialog_account_already_exists_username_title,
                    R.string.dialog_account_already_exists_username_message,
                    (dialog) -> onUsernameExistsDismiss(dialog)
            );
        } else {
            DialogHelper.showSiteAccountDialog(this, (dialog, which) -> onUsernameRetryClick(dialog, which), true);
        }
    }

    private void onUsernameExistsDismiss(DialogInterface dialog) {
        onSkipped();
    }

    private void onUsernameRetryClick(DialogInterface dialog, int which) {
        onSkipped();
    }

    @Override
    public void onUserResult(User user, Exception error) {
        // A failed user lookup falls back to a guest token. On success the clients are refreshed,
        // which comes back through onClientResult.
        if (error != null) {
            ApiRequestManager.getInstance().getTokenApi().requestGuestToken(
                    (tokenResult) -> onTokenRefreshed(tokenResult),
                    (errorResult) -> onTokenRefreshError(errorResult)
            );
        } else {
            loginPresenter.refreshClients();
        }
    }

    private void onTokenRefreshed(Token tokenResult) {
        // The user is cleared before the guest token is stored, so the session holds a token with
        // no user attached.
        SessionManager.setUser(null);
        SessionManager.storeAccessToken(tokenResult);

        gymInfoLoader.loadAll();
    }

    private void onTokenRefreshError(VolleyError error) {
        showErrorDialog(error);
    }

    /**
     * Common fallback for declined or failed logins: fetch a guest token, then load gym info as a
     * guest.
     */
    @Override
    public void onSkipped() {
        ApiRequestManager.getInstance().getTokenApi().requestGuestToken(
                (result) -> onTokenReceived(result),
                (error) -> onTokenError(error)
        );
    }

    private void onTokenReceived(Token result) {
        SessionManager.setUser(null);
        SessionManager.storeAccessToken(result);

        gymInfoLoader.loadAll();
    }

    private void onTokenError(VolleyError error) {
        showErrorDialog(error);
    }

    /**
     * in picks the slide direction. onEnd runs after the watermark's visibility has been updated.
     */
    private void animateWatermark(boolean in, final Runnable onEnd) {
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                animating = !animating;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the first slide-out animating is true, so the watermark is hidden once it
                // has left the screen.
                watermarkView.setVisibility(animating ? View.GONE : View.VISIBLE);
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        };
        if (in)
            slideIn(watermarkView, false, animationListener);
        else
            slideOut(watermarkView, false, animationListener);
    }

    private void slideIn(View itemView,
                         boolean reverse, Animation.AnimationListener listener) {
        Resources res = getResources();

        // Starts two view heights below the resting position; for example, a 100px watermark
        // starts 200px lower and slides up to 0.
        float fromOffsetY = 2 * itemView.getHeight();
        float toOffsetY = 0;

        TranslateAnimation anim = new TranslateAnimation(0, 0, fromOffsetY,
                toOffsetY);
        anim.setInterpolator(new DecelerateInterpolator());
        // reverse gives a 1 ms animation. Both calls from animateWatermark pass false, so the
        // platform's medium animation time is used.
        anim.setDuration(reverse ? 1
                : res.getInteger(android.R.integer.config_mediumAnimTime));

        anim.setAnimationListener(listener);
        itemView.startAnimation(anim);
    }

    private void slideOut(View itemView,
                          boolean reverse, Animation.AnimationListener listener) {
        Resources res = getResources();

        float fromOffsetY = 0;
        // Ends two view heights below the start; for example, a 100px watermark finishes 200px
        // down.
        float toOffsetY = 2 * itemView.getHeight();

        TranslateAnimation anim = new TranslateAnimation(0, 0, fromOffsetY,
                toOffsetY);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(reverse ? 1
                : res.getInteger(android.R.integer.config_mediumAnimTime));

        anim.setAnimationListener(listener);
        itemView.startAnimation(anim);
    }

    @Override
    public void onGymInfoValid(AppSession gymManager) {
        GymInfo gymInfo = gymManager.getGym();
        if (gymInfo == null || gymInfo.getSettings() == null || !gymInfo.getSettings().isAndroidEnabled()) {
            gymManager.setGymId(null);
            navigateToNextScreen();
        } else {
            loginPresenter.startLogin();
        }
    }

    @Override
    public void onSiteReady(AppSession gymManager) {
        // The site is ready, so routing can pick the final screen.
        navigateToNextScreen();
    }

    @Override
    public void onFailure(Exception e) {
        showErrorDialog(e);
    }

    @Override
    public void onEngageUser(final String username, final String password, final EngageUser user) {
        // Offers the account upgrade. A first decline gets a second, "are you sure" prompt.
        DialogHelper.showAccountUpgradeDialog(
                this,
                (dialog, which) -> onUpgradeDialogClick(username, password, user, dialog, which)
        );
    }

    private void onUpgradeDialogClick(final String username, final String password, final EngageUser user, DialogInterface dialog, int which) {
        dialog.dismiss();
        // Any non-positive button leads to the confirmation, where the decline label is the first
        // button and accept is the second. Positive converts the account right away.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            final SparseArray<CharSequence> labels = DialogHelper.buttonLabels(getString(R.string.account_upgrade_decline_title), getString(R.string.account_upgrade_accept_title), null);
            dialogHelper.showConfirmDialog(
                    getString(R.string.dialog_are_you_sure_title),
                    getString(R.string.account_upgrade_prompt_second_time),
                    labels,
                    (dialog1, which1) -> onUpgradeDeclineClick(username, password, user, dialog1, which1)
            );
        } else {
            loginPresenter.convertAccount(username, password, user);
        }
    }

    private void onUpgradeDeclineClick(final String username, final String password, final EngageUser user, DialogInterface dialog, int which) {
        dialog.dismiss();
        // Second prompt: positive still converts the account, and anything else continues as a
        // guest.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            onSkipped();
        } else {
            loginPresenter.convertAccount(username, password, user);
        }
    }

    @Override
    public void onEngageUserConversion(final String username, final String password, final EngageUser user) {
        // The user sets a password in the fragment before conversion, and its result goes to
        // onPasswordDialogResult.
        PasswordDialogFragment dialog = new PasswordDialogFragment();
        dialog.setResultListener(
                (dialog1, which) -> onPasswordDialogResult(user, username, dialog1, which)
        );
        dialog.show(getSupportFragmentManager(), "PasswordDialogFragment");
    }

    private void onPasswordDialogResult(final EngageUser user, String username, DialogFragment dialog, int which) {
        String password;
        // Negative and any other button continue as a guest. Positive copies the entered password
        // onto the user and converts the account, and the dialog is dismissed after the conversion
        // has started.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                onSkipped();
                break;

            case DialogInterface.BUTTON_POSITIVE:
                password = ((PasswordDialogFragment) dialog).getPassword().toString();
                user.setPassword(password);
                loginPresenter.convertAccount(username, password, user);
                dialog.dismiss();
                break;

            default:
                dialog.dismiss();
                onSkipped();
                break;
        }
    }
}
