/*
 * Runs the sign-in screen: credential login, Facebook login, a link to forgot-password, and
 * dialogs for follow-up cases such as account conversion, site selection and unknown usernames.
 * One LoginPresenter, created in onCreate, takes user actions and answers through the
 * LoginListener and AuthCallback methods, which hide progress and open the next dialog. Its
 * callback is attached on resume and cleared on pause, its state is saved with the fragment, and
 * its requests are cancelled on destroy. attemptCount limits credential submissions, and a client
 * result with no error finishes the activity with RESULT_OK.
 */
package com.weldaza.fma.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.errors.ConversionException;
import com.weldaza.fma.errors.ErrorMessage;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.ActivityNavigator;
import com.weldaza.fma.util.ButtonStyler;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.views.schedule.BaseFragment;
import com.weldaza.fma.views.dialogs.AlertDialogFragment;
import com.weldaza.fma.views.dialogs.PasswordDialogFragment;
import com.weldaza.hardcorepilates.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconButton;
import com.galrelor.data.session.SessionManager;
import com.galrelor.data.api.request.ApiRequestManager;
import com.galrelor.domain.EngageUser;
import com.galrelor.domain.Token;
import com.galrelor.domain.User;

import java.util.HashMap;
import java.util.Map;

public class LoginFragment extends BaseFragment implements LoginPresenter.LoginListener, LoginPresenter.AuthCallback, AlertDialogFragment.OnDialogButtonListener {

    private TextInputLayout passwordLayout;
    private Button loginButton;
    private Button forgotPasswordButton;
    private IconButton facebookButton;
    private EditText usernameField;
    private TextInputLayout emailLayout;
    private EditText passwordField;
    /**
     * Counts credential submissions since the last reset, starting at -1. attemptLogin sends while
     * the count is below 2, so three submissions pass and the fourth press opens the
     * create-new-password dialog instead. The count is reset to -1 on username edits, when that
     * dialog closes, and in onSuccess.
     */
    private int attemptCount = -1;

    private LoginPresenter presenter;

    /**
     * Bundle key for the username or email that prefills the username field; only newInstance sets
     * it.
     */
    private static final String ARG_PREPOPULATED_EMAIL = "LoginFragment.ARG_PREPOPULATED_EMAIL";

    public static LoginFragment newInstance(@Nullable String presetEmailOrUsername) {
        final LoginFragment loginFragment = new LoginFragment();
        // Arguments are attached only for a non-empty value, so a null or empty preset leaves
        // getArguments() null and onViewCreated skips the prefill.
        if (!StringUtils.isEmpty(presetEmailOrUsername)) {
            final Bundle args = new Bundle();
            args.putString(ARG_PREPOPULATED_EMAIL, presetEmailOrUsername);
            loginFragment.setArguments(args);
        }
        return loginFragment;
    }

    /**
     * Whitespace-only strings count as blank because the value is trimmed before the comparison.
     */
    private static boolean isBlank(String value) {
        return value == null || "".equals(value.trim());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppSession session = getApp().getSession();
        // This fragment is both the presenter's LoginListener and its AuthCallback.
        presenter = new LoginPresenter(session, this, this);
        presenter.setRetryOnUnauthorized(true);
        // Lets the presenter restore what it wrote in saveInstanceState during
        // onSaveInstanceState.
        presenter.onCreate(savedInstanceState);
        attemptCount = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_login, container, false);

        loginButton = (Button) fragmentView.findViewById(R.id.login);
        forgotPasswordButton = (Button) fragmentView.findViewById(R.id.forgot_password);

        usernameField = (TextInputEditText) fragmentView.findViewById(R.id.username);
        passwordField = (TextInputEditText) fragmentView.findViewById(R.id.password);

        emailLayout = (TextInputLayout) fragmentView.findViewById(R.id.emailInputLayout);
        passwordLayout = (TextInputLayout) fragmentView.findViewById(R.id.passwordInputLayout);

        facebookButton = (IconButton) fragmentView.findViewById(R.id.fb_login);
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            String username = args.getString(ARG_PREPOPULATED_EMAIL);
            usernameField.setText(username);
        }

        final AppSession session = getApp().getSession();
        // With no gym or no settings, both flags stay false, so the Facebook and forgot-password
        // buttons are shown.
        final GymSettings settings = session.getGym() == null
                ? null
                : session.getGym().getSettings();
        boolean hideFacebook = settings == null ? false : settings.getHideFacebookLogin();
        boolean hideForgotPassword = settings == null ? false : settings.getDisableForgotPassword();

        ButtonStyler.applyColor(loginButton, ContextCompat.getColor(getContext(), R.color.successAction));
        ButtonStyler.applyColor(facebookButton, ContextCompat.getColor(getContext(), R.color.facebook));
        ButtonStyler.applyColor(forgotPasswordButton, ContextCompat.getColor(getContext(), R.color.neutralAction));

        forgotPasswordButton.setVisibility(hideForgotPassword ? View.GONE : View.VISIBLE);
        // Prefixes the label with an Iconify {key} token, so the IconButton draws the Facebook
        // glyph before the existing text.
        facebookButton.setText(String.format("{%s}  %s", FontAwesomeIcons.fa_facebook.key(), facebookButton.getText()));
        facebookButton.setVisibility(hideFacebook ? View.GONE : View.VISIBLE);

        bindClickListeners();

        IconDrawable iconDrawable = new IconDrawable(getActivity(), FontAwesomeIcons.fa_envelope_o)
                .colorRes(R.color.menuPrimaryText)
                .sizeDp(18);
        usernameField.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);

        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any username edit restarts the attempt budget, so the create-new-password offer
                // is tied to one username. The prefill above runs before this watcher is added and
                // so is not counted.
                LoginFragment.this.attemptCount = -1;
            }
        });

        iconDrawable = new IconDrawable(getActivity(), FontAwesomeIcons.fa_lock)
                .colorRes(R.color.menuPrimaryText)
                .sizeDp(18);
        passwordField.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
        // Pressing done on the keyboard submits the same way as the login button.
        passwordField.setOnEditorActionListener(this::onEditorAction);
    }

    private boolean onEditorAction(TextView textView, int action, KeyEvent event) {
        if (action == EditorInfo.IME_ACTION_DONE) {
            attemptLogin();
        }
        // Returning false leaves the action unconsumed, so the editor's default handling for done
        // still runs.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.initClientStore();
        // Pairs with clearListener in onPause, so the callback is attached only between resume and
        // pause.
        presenter.setCallback(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.clearListener();
        // Hides progress so a spinner started before pausing is not left on screen.
        getDialogHelper().hideProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending presenter requests are cancelled once the fragment is destroyed.
        presenter.cancelRequests();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.saveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded as is; this fragment does no result handling of its own.
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    private void bindClickListeners() {
        facebookButton.setOnClickListener(this::onClick);
        forgotPasswordButton.setOnClickListener(this::onClick);
        loginButton.setOnClickListener(this::onClick);
    }

    private void onClick(View view) {
        // Assumes an FMAActivity host, whose showFragment opens the forgot-password screen.
        if (view == forgotPasswordButton) {
            ((FMAActivity)getActivity()).showFragment(ActivityNavigator.forgotPassword());
        } else if (view == loginButton) {
            attemptLogin();
        } else if (view == facebookButton) {
            startFacebookLogin();
        }
    }

    protected void startFacebookLogin() {
        presenter.loginWithFacebook();
    }

    protected void attemptLogin() {
        // The username is trimmed but the password is not, so spaces inside a password are kept.
        String user = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString();

        // Traced from a reset: counts -1, 0 and 1 each pass and are incremented before the
        // request; at 2 the confirm dialog below is shown instead.
        if (attemptCount < 2) {
            try {
                validateUsername(user);
                // Each field's error is cleared only after that field validates, so with a blank
                // password the username error clears but the password error stays. The
                // ErrorMessage thrown by a validator is swallowed below because its text is
                // already shown on the layout.
                emailLayout.setError(null);
                validatePassword(password);
                passwordLayout.setError(null);
                // Only submissions that pass both checks are counted.
                attemptCount++;
                presenter.loginWithCredentials(user, password);
            } catch (ErrorMessage ignored) {
                // no-op
            }
        } else {
            // The dialog listener captures the trimmed username, which is also shown in the
            // message.
            final SparseArray labels = DialogHelper.buttonLabels(getString(android.R.string.no), getString(android.R.string.yes), null);
            getDialogHelper().showConfirmDialog(getString(R.string.dialog_account_create_new_password_title),
                    getString(R.string.dialog_account_create_new_password_message, user),
                    labels,
                    (dialog, which) -> onCreateAccountConfirmed(user, dialog, which));
        }
    }

    private void onCreateAccountConfirmed(String user, DialogInterface dialog, int which) {
        // Any button resets the attempt budget, so declining allows three more credential
        // submissions.
        attemptCount = -1;
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            getDialogHelper().showProgress();
            // The progress shown here is hidden again by onSuccess or onFailure.
            presenter.loginOrRegister(user, false);
        }
    }

    /**
     * Marks the username layout and throws, so attemptLogin stops before counting or sending
     * anything.
     */
    private void validateUsername(String user) throws ErrorMessage {
        if (isBlank(user)) {
            emailLayout.setError(getString(R.string.dialog_invalid_username_message));
            throw new ErrorMessage(getString(R.string.dialog_invalid_username_message));
        }
    }

    private void validatePassword(String password) throws ErrorMessage {
        if (isBlank(password)) {
            passwordLayout.setError(getString(R.string.dialog_invalid_password_message));
            throw new ErrorMessage(getString(R.string.dialog_invalid_password_message));
        }
    }

    @Override
    public void onClientResult(Client client, Exception error) {
        // Progress is hidden before branching. The client is not used, and with no error but no
        // attached activity nothing else happens.
        getDialogHelper().hideProgress();
        if (error == null && getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else if (error != null) {
            if (error instanceof ConversionException) {
                // Conversion failures appear inline under the password field instead of in a
                // dialog.
                passwordLayout.setError(error.getMessage());
            } else {
                getDialogHelper().showError(error);
            }
        }
    }

    @Override
    public void onUserConverted(User user, String password) {
        // Guarded by isAdded because getString and the dialog need an attached fragment.
        if (isAdded()) {
            getDialogHelper().showMessageDialog(
                    getString(R.string.conversion_success_title),
                    getString(R.string.conversion_username_created_email, user.getUsername()),
                    (dialog, which) -> onConversionConfirmed(user, password, dialog, which));
        }
    }

    private void onConversionConfirmed(User user, String password, DialogInterface dialog, int which) {
        // The button value is ignored: the user is logged in with the converted username and the
        // password typed earlier.
        presenter.loginWithCredentials(user.getUsername(), password);
    }

    @Override
    public void onCredentials(String username, String password) {
        // The username and password are not used here. Whatever button closes the dialog, a guest
        // token is then requested and stored.
        getDialogHelper().hideProgress();
        if (isAdded()) {
            final SparseArray actions = DialogHelper.buttonLabels(getString(R.string.button_continue), null, null);
            getDialogHelper().showConfirmDialog(getString(R.string.username_email_address_donotexist_title),
                    getString(R.string.username_email_address_donotexist),
                    actions,
                    (dialog, which) -> onUsernameNotFoundConfirmed(dialog, which));
        }
    }

    private void onUsernameNotFoundConfirmed(DialogInterface dialog, int which) {
        loadSessionToken();
    }

    @Override
    public void onSiteRequired(String username) {
        if (isAdded()) {
            getDialogHelper().hideProgress();
            // A null username gets the account-already-exists notice; a non-null one opens the
            // site account dialog.
            if (username == null) {
                getDialogHelper().showNoticeDialog(R.string.dialog_account_already_exists_username_title, R.string.dialog_account_already_exists_username_message, null);
            } else {
                DialogHelper.showSiteAccountDialog(getActivity(), null, true);
            }
            // Retry on unauthorized is switched off after either dialog, for the presenter's later
            // requests.
            presenter.setRetryOnUnauthorized(false);
        }
    }

    @Override
    public void onUserResult(User user, Exception error) {
        if (error != null) {
            getDialogHelper().hideProgress();
            if (error instanceof ConversionException) {
                passwordLayout.setError(error.getMessage());
            } else {
                getDialogHelper().showError(error);
            }
        } else {
            // On success progress stays shown while the presenter refreshes clients.
            presenter.refreshClients();
        }
    }

    @Override
    public void onLoginStarted() {
        getDialogHelper().showProgress();
    }

    @Override
    public void onSkipped() {
        // Uses onClientResult's error branch, which hides progress and shows the invalid-login
        // text in an error dialog.
        onClientResult(null, new ErrorMessage(getString(R.string.dialog_invalid_login_message)));
    }

    @Override
    public void onEngageUser(String username, String password, EngageUser user) {
        // Returns early when not attached, before progress is hidden.
        if (isDetached() || !isAdded()) {
            return;
        }

        getDialogHelper().hideProgress();
        DialogHelper.showAccountUpgradeDialog(getActivity(), (dialog, which) -> onUpgradeDeclineDecision(username, password, user, dialog, which));
    }

    private void onUpgradeDeclineDecision(String username, String password, EngageUser user, DialogInterface dialog, int which) {
        dialog.dismiss();
        // Any button other than positive counts as declining and opens a second confirmation
        // dialog; positive starts the conversion right away.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            final SparseArray actions = DialogHelper.buttonLabels(getString(R.string.account_upgrade_decline_title), getString(R.string.account_upgrade_accept_title), null);
            getDialogHelper().showAlertDialog(
                    getString(R.string.dialog_are_you_sure_title),
                    getString(R.string.account_upgrade_prompt_second_time),
                    actions,
                    (dialog1, which1) -> onUpgradeCancelDecision(username, password, user, dialog1, which1));
        } else {
            getDialogHelper().showProgress();
            // Here retry is disabled before convertAccount; onUpgradeCancelDecision disables it
            // after the call.
            presenter.setRetryOnUnauthorized(false);
            presenter.convertAccount(username, password, user);
        }
    }

    private void onUpgradeCancelDecision(String username, String password, EngageUser user, DialogInterface dialog, int which) {
        dialog.dismiss();
        // A non-positive answer to the second dialog cancels conversion: two analytics events are
        // sent, the first with the username in its data, and a guest token replaces the session
        // token.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("Action", "User " + username + " canceled conversion to MB Login");
            AnalyticsTracker.getInstance().trackEvent("ConversionCanceled", dataMap);
            loadSessionToken();
            AnalyticsTracker.getInstance().trackEvent("(Login) | Conversion skipped");
        } else {
            getDialogHelper().showProgress();
            presenter.convertAccount(username, password, user);
            presenter.setRetryOnUnauthorized(false);
        }
    }

    @Override
    public void onMessage(String message) {
        getDialogHelper().hideProgress();
        // The tag must match the one checked in onDialogButton, or the sign-up result is
        // ignored.
        DialogHelper.showTextInputDialog(getFragmentManager(), getTag(), "DIALOG_TAG_FACEBOOK_SIGN_UP", message);
    }

    @Override
    public void onError(Exception exception) {
        getDialogHelper().hideProgress();
        // Errors reported here are shown under the create-from-Facebook title.
        getDialogHelper().showError(getString(R.string.account_create_from_facebook_title), exception);
    }

    @Override
    public void onFacebookLoginStarted() {
        getDialogHelper().showProgress();
    }

    private void loadSessionToken() {
        // Progress stays shown until onTokenLoaded or onTokenError hides it.
        getDialogHelper().showProgress();
        ApiRequestManager.getInstance().getTokenApi().requestGuestToken(this::onTokenLoaded, this::onTokenError);
    }

    private void onTokenLoaded(Token token) {
        // The stored user is cleared before the guest token is set.
        SessionManager.setUser(null);
        // Resets the session and store the new token
        SessionManager.setToken(token);
        getDialogHelper().hideProgress();
    }

    private void onTokenError(VolleyError volleyError) {
        getDialogHelper().hideProgress();
        getDialogHelper().showError(volleyError);
    }

    @Override
    public void onEngageUserConversion(String username, String password, EngageUser user) {
        // Progress is hidden before the isAdded check, so it is hidden even when no dialog can be
        // shown.
        getDialogHelper().hideProgress();
        if (!isAdded()) {
            return;
        }

        final PasswordDialogFragment passwordFrag = new PasswordDialogFragment();
        // The listener captures user and username, and the password typed in the dialog replaces
        // the one from the login attempt.
        passwordFrag.setResultListener((fragment, which) -> onPasswordUpdateResult(user, username, fragment, which));
        passwordFrag.show(getFragmentManager(), "UpdatePasswordFragmentDialog");
    }

    private void onPasswordUpdateResult(EngageUser user, String username, DialogFragment dialogFragment, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                String newPassword = ((PasswordDialogFragment)dialogFragment).getPassword().toString();
                getDialogHelper().showProgress();
                // The new password is set on the EngageUser and also passed to convertAccount, and
                // the dialog is dismissed only after the call.
                user.setPassword(newPassword);
                presenter.convertAccount(username, newPassword, user);
                dialogFragment.dismiss();
                break;

            // Negative and any other button only dismiss the dialog, and no conversion is
            // attempted.
            case DialogInterface.BUTTON_NEGATIVE:
                dialogFragment.dismiss();
                break;

            default:
                dialogFragment.dismiss();
                break;
        }
    }

    @Override
    public void onSuccess() {
        getDialogHelper().hideProgress();
        final String message = getString(R.string.forgot_password_success);
        // The success message has no click listener, so closing it does nothing further.
        getDialogHelper().showMessageDialog(null, message, null);
        // A successful loginOrRegister restarts the attempt budget, allowing three more
        // submissions.
        attemptCount = -1;
    }

    @Override
    public void onFailure(Exception exception) {
        getDialogHelper().hideProgress();
        // ErrorMessage failures are shown with their own text, and any other exception gets the
        // generic error dialog.
        if (exception instanceof ErrorMessage) {
            getDialogHelper().showError(exception);
        } else {
            getDialogHelper().showGenericError();
        }
    }

    @Override
    public void onDialogButton(AlertDialogFragment fragment, String tag, int which) {
        // Reacts only to the Facebook sign-up dialog opened in onMessage, and only for button
        // value 3. The dialog's result is the Facebook token onMessage handed it.
        if ("DIALOG_TAG_FACEBOOK_SIGN_UP".equals(tag)) {
            if (which == AlertDialogFragment.BUTTON_POSITIVE) {
                getDialogHelper().showProgress();
                // The text the user entered becomes the token passed to createAccountWithFacebook.
                final String facebookToken = fragment.getResult();
                presenter.createAccountWithFacebook(facebookToken);
            }
        }
    }
}
