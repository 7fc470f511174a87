package com.weldaza.fma.domain.view;

import android.os.Handler;
import android.support.v4.app.Fragment;

import com.weldaza.fma.Application;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.errors.ErrorMessage;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.hardcorepilates.R;
import com.galrelor.data.session.SessionManager;
import com.galrelor.domain.EngageUser;
import com.galrelor.domain.User;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Domain that starts and manages a client's flow through the create account process.
 *
 * @param <T> response type of the booking
 * @param <L> Listener for CreateAccountFlowDomain implementing
 *            {@link com.weldaza.fma.domain.view.CreateAccountFlowDomain.CreateAccountFlowListener}
 */
public abstract class CreateAccountFlowDomain<T, L extends CreateAccountFlowDomain.CreateAccountFlowListener> extends BaseViewDomain implements CreateAccountViewDomain.CreateAccountListener, LoginPresenter.LoginListener {
    /**
     * Created in the constructor; init() and resolveClientResult call it without a null check
     * beyond init's.
     */
    protected CreateAccountViewDomain createAccountDomain;
    private AppSession appSession;

    public interface CreateAccountFlowListener {

        /**
         * Called when the account is valid and no booking was performed.
         */
        void onSuccess();

        /**
         * Called when there was an error in the account flow.
         *
         * @param exception the error
         */
        void onError(Exception exception);

        /**
         * Called when the user is still not verified after fetching them.
         */
        void onRetry();

        /**
         * Called when the flow ends without a booking.
         */
        void onCancel();
    }

    private LoginPresenter clientDomain;
    private L listener;

    /**
     * Handler() binds to the Looper of the constructing thread, so resolveClientResult runs there.
     * Construct this domain on the main thread.
     */
    private Handler mainHandler = new Handler();
    /**
     * Recreated with count 1 on each startAccountCreation run. onClientResult, onMissingFields and
     * onLoadError all expect a run to have started.
     */
    private CountDownLatch accountLatch;
    private boolean loading;

    /**
     * appSession may be null here; init() falls back to the application singleton for this class's
     * own field.
     */
    public CreateAccountFlowDomain(Fragment fragment, AppSession appSession, L listener) {
        this.listener = listener;
        clientDomain = new LoginPresenter(appSession, fragment, this);
        createAccountDomain = new CreateAccountViewDomain(appSession, this);
        this.appSession = appSession;
    }

    @Override
    public void init() {
        super.init();
        if (clientDomain != null) {
            clientDomain.initClientStore();
        }

        if (appSession == null) {
            appSession = AppSession.getInstance(Application.getInstance());
        }

        if (createAccountDomain != null) {
            createAccountDomain.init();
        }
    }

    @Override
    public void detach() {
        super.detach();
        // Clearing the listener drops late results from the resolve thread, since every
        // notification checks for null first.
        setListener(null);
    }

    public L getListener() {
        return listener;
    }

    public void setListener(L listener) {
        this.listener = listener;
    }

    /**
     * Starts verifying the user. If the user is already verified, proceeds with the client
     * lookup and the create account check.
     */
    protected void startVerification() {
        // Loading is set before either path, and every ending path (error, retry, cancel, success)
        // clears it again. performBooking is the exception and leaves that to the subclass.
        User user = SessionManager.getUser();
        setLoading(true);
        if (!user.isVerified()) {
            clientDomain.fetchCurrentUser();
        } else {
            startAccountCreation();
        }
    }

    private void startAccountCreation() {
        // The latch must exist before fetchClients, so that a fast onClientResult waits on this
        // run's latch and not a stale one. reload then reports back through onMissingFields or
        // onLoadError to release it.
        accountLatch = new CountDownLatch(1);
        startClientLookup();
        showCreateAccount();
    }

    /**
     * Looks up the client for the user.
     */
    private void startClientLookup() {
        clientDomain.fetchClients(true);
    }

    /**
     * Reloads the create account domain.
     */
    private void showCreateAccount() {
        createAccountDomain.reload();
    }

    private void notifyCancelled() {
        setLoading(false);
        if (listener != null) {
            listener.onCancel();
        }
    }

    protected AppSession getAppSession() {
        return appSession;
    }

    /**
     * Children should perform some desired booking within this function.
     */
    protected abstract void performBooking();

    @Override
    public void onLoginStarted() {
        // do nothing
    }

    @Override
    public void onFacebookLoginStarted() {
        // do nothing
    }

    /**
     * Called with the result of fetching the current user.
     *  @param user
     * @param e
     */
    @Override
    public void onUserResult(User user, Exception e) {
        // Checks the session user, not the user argument, and ignores e. A fetch that fails and
        // leaves the session user unverified ends in onRetry.
        if (!SessionManager.getUser().isVerified()) {
            setLoading(false);
            if (listener != null) {
                listener.onRetry();
            }
        } else {
            startAccountCreation();
        }
    }

    /**
     * Called when the user creates/updates their account.
     * @param result
     */
    @Override
    public void onSubmitted(AddOrUpdateClientResponse result) {
        // left empty on purpose
    }

    /**
     * Called when the client enters credentials.
     * @param username
     * @param password
     */
    @Override
    public void onCredentials(String username, String password) {
        // left blank intentionally
    }

    /**
     * Treats a skip as expired credentials.
     */
    @Override
    public void onSkipped() {
        // Reuses client resolution with a null client and a non-null cause, so a skip always ends
        // in listener.onError.
        onClientResult(null, new ErrorMessage(Application.getInstance().getString(R.string.user_credentials_expired)));
    }

    /**
     * Stores the client, waits up to 10 seconds for the create account domain and then
     * resolves the result on the main thread.
     *  @param client
     * @param cause
     */
    @Override
    public void onClientResult(final Client client, final Exception cause) {
        // The client is stored before waiting, even when null, so the create account domain reads
        // this result when it revalidates.
        Application.getInstance().getSession().setClient(client);
        // Waits on a background thread so the caller's thread is not blocked for up to 10 seconds.
        Thread resolveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The await result is ignored. After the timeout, or an interrupt, resolution
                    // goes ahead whether or not the create account domain reported.
                    accountLatch.await(10, TimeUnit.SECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Posted back so listener callbacks and domain calls run on the handler's thread,
                // not the waiting thread.
                mainHandler.post(() -> resolveClientResult(cause, client));
            }

            private void resolveClientResult(Exception cause, Client client) {
                GymSettings settings = null;
                if (appSession.getGym() != null) {
                    settings = appSession.getGym().getSettings();
                }
                // Missing gym info or settings count as both options disabled.
                boolean newAccountEnabled = (settings != null) && settings.getEnableCreateAccount();
                boolean editProfileEnabled = (settings != null) && settings.getAllowEditProfile();

                // A cause, or no client while account creation is off, is an error. A valid
                // account books or succeeds. An invalid one errors when editing is off and cancels
                // otherwise.
                if (cause != null || (client == null && !newAccountEnabled)) {
                    ErrorMessage errorMessage;
                    // When account creation is off, its message replaces any cause text; the cause
                    // is still attached.
                    if (!newAccountEnabled) {
                        String message = Application.getInstance().getString(R.string.booking_create_account_disabled);
                        errorMessage = new ErrorMessage(message, cause);
                    } else {
                        // Only reached with a non-null cause, because creation is enabled here and
                        // so the client-missing branch cannot apply.
                        errorMessage = new ErrorMessage(cause.getMessage(), cause);
                    }

                    setLoading(false);
                    if (listener != null) {
                        listener.onError(errorMessage);
                    }
                } else if (createAccountDomain.refreshAndValidate()) {
                    if (!createAccountDomain.needsAdditionalInfo()) {
                        // Nothing more is needed: loading stays true; performBooking has to clear
                        // it through its own result paths.
                        performBooking();
                    } else {
                        setLoading(false);
                        if ((!editProfileEnabled)) {
                            String message = Application.getInstance().getString(R.string.booking_create_account_disabled);
                            ErrorMessage errorMessage = new ErrorMessage(message);
                            if (listener != null) {
                                listener.onError(errorMessage);
                            }
                        } else if (listener != null) {
                            listener.onSuccess();
                        }
                    }
                } else {
                    if ((!editProfileEnabled)) {
                        String message = Application.getInstance().getString(R.string.booking_create_account_disabled);
                        ErrorMessage errorMessage = new ErrorMessage(message);
                        setLoading(false);
                        if (listener != null) {
                            listener.onError(errorMessage);
                        }
                    } else {
                        notifyCancelled();
                    }
                }
            }
        });

        resolveThread.start();

    }

    /**
     * Called when fields to submit client are missing.
     * @param missingFields
     */
    @Override
    public void onMissingFields(List<CreateAccountViewDomain.CreateAccountField> missingFields) {
        // Either report from the create account domain releases the waiting resolve thread.
        accountLatch.countDown();
    }

    /**
     * Called when there is error creating a client.
     * @param cause
     */
    @Override
    public void onLoadError(Exception cause) {
        accountLatch.countDown();
    }

    /**
     * Loading stays set until onMessage, onError or onSiteRequired reports back.
     */
    public void onVerificationRequested(LoginPresenter.MessageCallback callback) {
        setLoading(true);
        clientDomain.fetchUsername(callback);
    }

    /**
     * Called when a message is asked to be shown.
     * @param message
     */
    @Override
    public void onMessage(String message) {
        setLoading(false);
    }

    /**
     * Called when error occurs.
     * @param exception
     */
    @Override
    public void onError(Exception exception) {
        setLoading(false);
    }

    /**
     * Called when a site is required.
     * @param username
     */
    @Override
    public void onSiteRequired(String username) {
        setLoading(false);
    }

    /**
     * Called when engage user is generated.
     * @param username
     * @param password
     * @param engageUser
     */
    @Override
    public void onEngageUser(String username, String password, EngageUser engageUser) {
    }

    /**
     * Called when the current user is converted to client.
     * @param user
     * @param password
     */
    @Override
    public void onUserConverted(User user, String password) {
    }

    /**
     * Called when engage user is converted.
     * @param username
     * @param password
     * @param engageUser
     */
    @Override
    public void onEngageUserConversion(String username, String password, EngageUser engageUser) {
    }

    /**
     * Called when submit error occurs.
     * @param e
     */
    @Override
    public void onSubmitError(Exception e) {

    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
