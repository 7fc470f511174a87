/*
 * Drives the sign-in activity under Robolectric through each way a guest can sign in. It checks
 * both what is shown (field errors, dialogs, the current fragment) and what results: the
 * activity's result code, the user and token in SessionManager, and the accounts, calls and mails
 * the server state recorded. Each test gets a new server state from setUp and opens the activity
 * through SignInScreens. The private helpers type into fields, read TextInputLayout errors and
 * wait for a successful finish. Facebook login skips the SDK's UI: the presenter's callback is
 * pulled out by reflection and fed a LoginResult built here.
 */
package com.weldaza.fma.views;

import static com.weldaza.fma.AppTestSupport.dialog;
import static com.weldaza.fma.AppTestSupport.freshServer;
import static com.weldaza.fma.AppTestSupport.waitFor;
import static com.weldaza.fma.SignInScreens.openLoginForm;
import static com.weldaza.fma.SignInScreens.openSignIn;
import static com.weldaza.fma.SignInScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.galrelor.data.session.SessionManager;
import com.galrelor.domain.Token;
import com.weldaza.fma.PlayServicesPresent;
import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.views.dialogs.AlertDialogFragment;
import com.weldaza.fma.views.dialogs.PasswordDialogFragment;
import com.weldaza.hardcorepilates.R;
import com.weldaza.stubserver.StudioData;
import com.weldaza.stubserver.StudioState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * Sign-in as the main screen of a guest opens it: options, password login, Facebook login,
 * forgot password, and the conversion of a legacy account, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class SignInTest {

    /**
     * Lets tests look up accounts and read or change what the server recorded; it is replaced
     * before every test.
     */
    private StudioState server;

    @Before
    public void setUp() {
        // A new state per test keeps changes such as a converted or removed account from reaching
        // the next test.
        server = freshServer();
    }

    /**
     * The id must name an EditText in the activity's current view tree; otherwise findViewById
     * returns null and setText throws.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns null when the layout has no error set, which lets the password test show that an
     * earlier error was cleared.
     */
    private static CharSequence errorOf(Activity activity, int layoutId) {
        return ((TextInputLayout) activity.findViewById(layoutId)).getError();
    }

    /**
     * Success is judged as the activity finishing; the result code is read only after that, once
     * it has been set.
     */
    private static void waitForSignedIn(Activity signIn) {
        waitFor("the signed-in finish", signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
    }

    /**
     * Sets both fields on every call, so a later call replaces what an earlier one typed and does
     * not add to it.
     */
    private static void logIn(Activity activity, String username, String password) {
        type(activity, R.id.username, username);
        type(activity, R.id.password, password);
        activity.findViewById(R.id.login).performClick();
    }

    @Test
    public void optionsOpenTheLoginAndCreateAccountForms() {
        AuthenticationActivity signIn = openSignIn();
        signIn.findViewById(R.id.create_account).performClick();
        waitFor("the create-account form", () -> shown(signIn) instanceof CreateAccountFragment);

        // Back from the create-account form returns to the options fragment, whose login button
        // then opens the login form.
        signIn.onBackPressed();
        waitFor("the options again", () -> shown(signIn) instanceof com.weldaza.fma.views.schedule.AuthenticationOptionsFragment);
        signIn.findViewById(R.id.login).performClick();
        waitFor("the login form", () -> shown(signIn) instanceof LoginFragment);
    }

    @Test
    public void passwordLoginShowsTheMessagesThenSignsIn() {
        AuthenticationActivity signIn = openLoginForm();
        // A username of just a space counts as missing, so the e-mail layout gets the
        // invalid-username message.
        logIn(signIn, " ", "");
        assertEquals(signIn.getString(R.string.dialog_invalid_username_message), errorOf(signIn, R.id.emailInputLayout));

        // Once a username is given, its error is cleared to null and the empty password is flagged
        // instead.
        logIn(signIn, "anna.kowalski@example.com", "");
        assertNull(errorOf(signIn, R.id.emailInputLayout));
        assertEquals(signIn.getString(R.string.dialog_invalid_password_message), errorOf(signIn, R.id.passwordInputLayout));

        logIn(signIn, "anna.kowalski@example.com", "wrong-password");
        // String.valueOf turns a still-null error into "null", so the condition is simply false
        // until the message arrives and never throws.
        waitFor("the invalid-login message", () -> signIn.getString(R.string.dialog_invalid_login_message)
                .equals(String.valueOf(errorOf(signIn, R.id.passwordInputLayout))));
        // A rejected login leaves the activity open for another try.
        assertFalse(signIn.isFinishing());

        logIn(signIn, "anna.kowalski@example.com", "Pilates!2024");
        waitForSignedIn(signIn);
        // Success sets both the session user and the client on the application's session, so both
        // ids are checked.
        assertEquals(9001, SessionManager.getUser().getId());
        assertEquals(Integer.valueOf(100015), signIn.getFmaApplication().getSession().getClient().getId());
    }

    /** The Facebook callback the login form's presenter registered with the SDK. */
    @SuppressWarnings("unchecked")
    private static FacebookCallback<LoginResult> facebookCallback(LoginFragment form) throws Exception {
        // Both fields are private and are reached by name, so renaming either one breaks this
        // helper with NoSuchFieldException at run time, not at compile time.
        Field presenterField = LoginFragment.class.getDeclaredField("presenter");
        presenterField.setAccessible(true);
        Object presenter = presenterField.get(form);
        Field callbackField = LoginPresenter.class.getDeclaredField("facebookCallback");
        callbackField.setAccessible(true);
        return (FacebookCallback<LoginResult>) callbackField.get(presenter);
    }

    /** What Facebook hands the callback after the user allowed the app. */
    private static LoginResult facebookGrants(String token, String facebookUserId) {
        // The second argument is the SDK's application id; only the email permission is granted,
        // and the declined and expired sets, token source and dates are left null.
        AccessToken accessToken = new AccessToken(token, "1234567890", facebookUserId,
                Collections.singleton("email"), null, null, null, null, null, null);
        // The granted permissions match the token's, and none are declined.
        return new LoginResult(accessToken, Collections.singleton("email"), Collections.<String>emptySet());
    }

    @Test
    public void facebookLoginTradesTheTokenForTheClient() throws Exception {
        AuthenticationActivity signIn = openLoginForm();
        // Calling onSuccess directly is the same entry point the SDK uses, so the token and
        // Facebook user id reach the presenter without any Facebook screen.
        facebookCallback((LoginFragment) shown(signIn)).onSuccess(facebookGrants("fb-access-token-anna", "10150000000000001"));
        waitForSignedIn(signIn);
        assertEquals(9001, SessionManager.getUser().getId());
        assertEquals(Integer.valueOf(100015), signIn.getFmaApplication().getSession().getClient().getId());
    }

    @Test
    public void facebookUserWithoutAccountIsOfferedTheSignUp() throws Exception {
        AuthenticationActivity signIn = openLoginForm();
        facebookCallback((LoginFragment) shown(signIn)).onSuccess(facebookGrants("fb-access-token-lena", "10150000000000002"));
        waitFor("the sign-up offer", () -> signIn.getSupportFragmentManager()
                .findFragmentByTag("DIALOG_TAG_FACEBOOK_SIGN_UP") != null);
        // The offer is found by its fragment tag, so this string must match the tag under which
        // the app shows the dialog.
        AlertDialogFragment offer = (AlertDialogFragment) signIn.getSupportFragmentManager()
                .findFragmentByTag("DIALOG_TAG_FACEBOOK_SIGN_UP");
        ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Accepting creates an account for Lena's address with the Facebook id stored on it, and
        // that account becomes the session user.
        waitForSignedIn(signIn);
        StudioData.Account lena = server.findAccount("lena.fischer@example.com");
        assertEquals("10150000000000002", lena.facebookId);
        assertEquals(lena.userId, SessionManager.getUser().getId());
    }

    @Test
    public void forgotPasswordSendsTheResetForAKnownAddressOnly() {
        AuthenticationActivity signIn = openLoginForm();
        // The link replaces the login form with ForgotPasswordFragment in the same activity.
        signIn.findViewById(R.id.forgot_password).performClick();
        waitFor("the forgot-password form", () -> shown(signIn) instanceof ForgotPasswordFragment);

        // With no address typed, next shows the invalid-email dialog.
        signIn.findViewById(R.id.next).performClick();
        assertEquals(signIn.getString(R.string.forgot_password_invalid_email),
                shadowOf(dialog()).getMessage());

        // An unknown address gets the same message, but only after a POST to ForgotPassword, so it
        // is the server's answer that sets it apart from a known one.
        type(signIn, R.id.user_email, "jonas.berg@example.com");
        signIn.findViewById(R.id.next).performClick();
        assertEquals(signIn.getString(R.string.forgot_password_invalid_email),
                shadowOf(dialog()).getMessage());
        assertTrue(server.getCalls().contains("POST fma/ForgotPassword"));

        // For a known address, the success dialog appears and a reset mail is recorded; confirming
        // it returns to the login form.
        type(signIn, R.id.user_email, "anna.kowalski@example.com");
        signIn.findViewById(R.id.next).performClick();
        AlertDialog sent = dialog();
        assertEquals(signIn.getString(R.string.forgot_password_success), shadowOf(sent).getMessage());
        assertTrue(server.getSentMails().contains("password-reset:anna.kowalski@example.com"));
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the login form again", () -> shown(signIn) instanceof LoginFragment);
    }

    @Test
    public void legacyAccountIsConvertedWithANewPasswordAndSignsIn() {
        AuthenticationActivity signIn = openLoginForm();
        logIn(signIn, "mkeller", "reformer");
        // This first dialog follows the login with the studio's credentials, and its positive
        // button accepts the conversion.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The studio password is too weak for the new login (618): a new one is asked for.
        waitFor("the new-password dialog", () -> signIn.getSupportFragmentManager()
                .findFragmentByTag("UpdatePasswordFragmentDialog") != null);
        // The dialog fragment is looked up by the tag it was shown under, and its own dialog holds
        // the password field and buttons.
        PasswordDialogFragment passwordDialog = (PasswordDialogFragment) signIn.getSupportFragmentManager()
                .findFragmentByTag("UpdatePasswordFragmentDialog");
        ((EditText) passwordDialog.getDialog().findViewById(R.id.password)).setText("Reformer2024");
        ((AlertDialog) passwordDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // "mkeller" is no e-mail address, so the new username is shown before signing in with it.
        AlertDialog converted = dialog();
        // The message is formatted with the e-mail address that now serves as the username.
        assertEquals(signIn.getString(R.string.conversion_username_created_email, "marta.keller@example.com"),
                shadowOf(converted).getMessage());
        converted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitForSignedIn(signIn);
        // The converted account is found by its new address; its legacy flag is cleared and the
        // new password is stored on it.
        StudioData.Account marta = server.findAccount("marta.keller@example.com");
        assertFalse(marta.legacy);
        assertEquals("Reformer2024", marta.password);
        assertEquals(9002, SessionManager.getUser().getId());
    }

    @Test
    public void conversionErrorCodesGetTheirAnswers() {
        AuthenticationActivity signIn = openLoginForm();

        // 329: the site sign-in is no longer valid.
        logIn(signIn, "mkeller", "reformer");
        // The prompt is captured before the server is changed, so the change falls between the
        // prompt and the user's confirmation.
        AlertDialog prompt = dialog();
        // With every token revoked, the confirmed conversion fails and shows the already-exists
        // dialog.
        server.revokeAllTokens();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(signIn.getString(R.string.dialog_account_already_exists_username_message),
                shadowOf(dialog()).getMessage());

        // 354: the studio no longer knows the client; the session goes on as a guest.
        logIn(signIn, "mkeller", "reformer");
        prompt = dialog();
        // Removing the account from the server data makes the studio lookup fail after the prompt
        // has already been shown.
        server.getData().accounts.remove(server.findAccount("mkeller"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog unknown = dialog();
        assertEquals(signIn.getString(R.string.username_email_address_donotexist), shadowOf(unknown).getMessage());
        // Its one button, "Continue", is built as the negative one.
        unknown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Guest state means the token is back in the Access state and there is no user.
        waitFor("the guest session", () -> SessionManager.getToken().getState() == Token.TokenState.Access);
        assertNull(SessionManager.getUser());
    }
}
