/*
 * Drives the create-account form and the profile form through the app's real activities against
 * the test server. The tests then check both the account stored on the server and the session the
 * app holds. A field's view is found by its tag, the CreateAccountField constant itself, and
 * values are read back through that constant's info object. These reads work on whichever activity
 * built the field. The helpers type, choose and pickDate fill single fields, and fillInAndCreate
 * chains them through to submission. setUp resets the server, the session and the app's caches
 * before each test.
 */
package com.weldaza.fma.views;

import static com.weldaza.fma.AppTestSupport.collectTexts;
import static com.weldaza.fma.AppTestSupport.freshServer;
import static com.weldaza.fma.AppTestSupport.signIn;
import static com.weldaza.fma.AppTestSupport.waitFor;
import static com.weldaza.fma.SignInScreens.nextStarted;
import static com.weldaza.fma.SignInScreens.openDrawerEntry;
import static com.weldaza.fma.SignInScreens.openMainScreen;
import static com.weldaza.fma.SignInScreens.openSignIn;
import static com.weldaza.fma.SignInScreens.shown;
import static com.weldaza.fma.SignInScreens.startToMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrelor.data.session.SessionManager;
import com.weldaza.fma.PlayServicesPresent;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.CreateAccountField;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.views.schedule.VerifyEmailFragment;
import com.weldaza.fma.views.widgets.CreateAccountFieldView;
import com.weldaza.hardcorepilates.R;
import com.weldaza.stubserver.StudioData;
import com.weldaza.stubserver.StudioState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The create-account form and the profile form, with the fields the studio requires, against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class AccountFormTest {

    /**
     * The reset server's state, used to look up stored accounts and sent mails.
     */
    private StudioState server;

    @Before
    public void setUp() {
        server = freshServer();
    }

    private static CreateAccountFieldView<?> field(Activity activity, CreateAccountField field) {
        // Returns null until the form has built that field, which the tests use as the sign that
        // the studio's required fields have loaded.
        return (CreateAccountFieldView<?>) activity.getWindow().getDecorView().findViewWithTag(field);
    }

    /** The text of the field's error line (its last line), or null while it is hidden. */
    private static CharSequence error(Activity activity, CreateAccountField field) {
        // Takes the field view's last child as its error line, and reports null while that line is
        // not visible.
        TextView line = (TextView) field(activity, field).getChildAt(field(activity, field).getChildCount() - 1);
        return line.getVisibility() == View.VISIBLE ? line.getText() : null;
    }

    private static void type(Activity activity, CreateAccountField field, String text) {
        ((EditText) field(activity, field).getInput()).setText(text);
    }

    /** Chooses the entry with the label in a choice field, once the entry is there. */
    private static void choose(Activity activity, CreateAccountField field, String label) {
        // The wait on the label covers entries that load after the form appears, such as states
        // that follow a country choice. The wait after selecting lasts until the field's info
        // value has changed and is non-empty, so the label must differ from the current choice.
        Spinner spinner = (Spinner) field(activity, field).getInput();
        waitFor(label + " in " + field, () -> position(spinner, label) >= 0);
        String before = field.getInfo().getValue();
        spinner.setSelection(position(spinner, label));
        waitFor(label + " chosen", () -> !field.getInfo().getValue().isEmpty()
                && !field.getInfo().getValue().equals(before));
    }

    private static int position(Spinner spinner, String label) {
        // The adapter check in the loop condition yields -1 before any adapter is set; items are
        // compared with equals, so the adapter's items must be the label strings themselves.
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            if (label.equals(spinner.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the date field's picker and sets the date (month from 0). */
    private static void pickDate(Activity activity, CreateAccountField field, int year, int month, int day) {
        // Clearing the dialog record makes getLatestDialog return the picker this click opens
        // rather than an earlier dialog.
        ShadowDialog.reset();
        field(activity, field).getInput().performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is 0-based: 1992, 5, 15 is stored as "1992-06-15".
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the posted work that writes the picked date into the field.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills in the required fields of the form for a new address, submits it and waits for the sign-in. */
    private static void fillInAndCreate(AuthenticationActivity signIn) {
        ((EditText) signIn.findViewById(R.id.create_account_password)).setText("Studio2024");
        type(signIn, CreateAccountField.FirstName, "Jonas");
        type(signIn, CreateAccountField.LastName, "Berg");
        type(signIn, CreateAccountField.AddressLine1, "9 Valencia Street");
        type(signIn, CreateAccountField.City, "San Francisco");
        type(signIn, CreateAccountField.PostalCode, "94110");
        type(signIn, CreateAccountField.MobilePhone, "4155550188");
        choose(signIn, CreateAccountField.State, "California");
        pickDate(signIn, CreateAccountField.BirthDate, 1992, 5, 15);
        // One click ticks the liability agreement, which the submit check otherwise marks.
        field(signIn, CreateAccountField.LiabilityRelease).getInput().performClick();
        signIn.findViewById(R.id.create_account_submit).performClick();
        // The activity finishing is the sign that the account was created and signed in; any
        // validation error leaves it open until the wait times out.
        waitFor("the signed-in finish", signIn::isFinishing);
    }

    @Test
    public void newAccountHoldsItsClientAndListsItsUpcomingClassesOnceVerified() {
        // The controller is kept so the main screen can be paused and resumed after the email is
        // verified.
        ActivityController<MainNavigationActivity> controller = Robolectric.buildActivity(MainNavigationActivity.class,
                startToMainScreen()).setup();
        MainNavigationActivity main = controller.get();
        openDrawerEntry(main, R.id.menu_classes);
        AuthenticationActivity signIn = Robolectric.buildActivity(AuthenticationActivity.class, nextStarted(main)).setup().get();
        signIn.findViewById(R.id.create_account).performClick();
        waitFor("the create-account form", () -> shown(signIn) instanceof CreateAccountFragment);
        ((EditText) signIn.findViewById(R.id.create_account_email)).setText("jonas.berg@example.com");
        signIn.findViewById(R.id.create_account_next).performClick();
        waitFor("the studio's required fields", () -> field(signIn, CreateAccountField.BirthDate) != null);
        fillInAndCreate(signIn);
        StudioData.Account jonas = server.findAccount("jonas.berg@example.com");
        // The new account's client becomes the session's client.
        assertEquals(jonas.clientId, AppSession.getInstance(main).getClientId());
        assertTrue(server.getSentMails().contains("verify-email:jonas.berg@example.com"));

        // Not verified yet: the gate; once the mail's link is followed, the gate lets through.
        openDrawerEntry(main, R.id.menu_classes);
        waitFor("the verify-email gate", () -> shown(main) instanceof VerifyEmailFragment);
        server.verifyEmail(jonas.userId);
        // Pausing and resuming the main screen is what the next waits rely on for the verified
        // user and the client to be loaded again.
        controller.pause().resume();
        waitFor("the verified user", () -> SessionManager.getUser().isVerified());
        waitFor("the client again", () -> jonas.clientId.equals(AppSession.getInstance(main).getClientId()));
        openDrawerEntry(main, R.id.menu_classes);
        // An empty upcoming-classes message shows that the gate has let the client through to the
        // classes list.
        waitFor("the empty upcoming classes", () -> {
            List<String> texts = new ArrayList<>();
            collectTexts(main.findViewById(R.id.fragment_content), texts);
            return texts.contains(main.getString(R.string.profile_myclasses_empty_list));
        });
    }

    @Test
    public void newAccountIsCheckedCreatedWithTheRequiredFieldsAndSignedIn() {
        AuthenticationActivity signIn = openSignIn();
        signIn.findViewById(R.id.create_account).performClick();
        waitFor("the create-account form", () -> shown(signIn) instanceof CreateAccountFragment);
        TextInputLayout emailLayout = (TextInputLayout) signIn.findViewById(R.id.create_account_email_layout);
        EditText email = (EditText) signIn.findViewById(R.id.create_account_email);

        // An address without a dot after the @ is rejected on the spot, so the error is asserted
        // without waiting; the address-in-use check below needs a server answer and is awaited.
        email.setText("jonas.berg@example");
        signIn.findViewById(R.id.create_account_next).performClick();
        assertEquals(signIn.getString(R.string.create_account_invalid_email), emailLayout.getError());

        email.setText("anna.kowalski@example.com");
        signIn.findViewById(R.id.create_account_next).performClick();
        waitFor("the address-in-use message", () -> signIn.getString(R.string.create_account_email_in_use)
                .equals(String.valueOf(emailLayout.getError())));

        email.setText("jonas.berg@example.com");
        signIn.findViewById(R.id.create_account_next).performClick();
        waitFor("the studio's required fields", () -> field(signIn, CreateAccountField.BirthDate) != null);

        // Nothing filled in: the required fields and the agreement are marked.
        signIn.findViewById(R.id.create_account_submit).performClick();
        String required = signIn.getString(R.string.error_field_required);
        assertEquals(required, ((TextInputLayout) signIn.findViewById(R.id.create_account_password_layout)).getError());
        assertEquals(required, error(signIn, CreateAccountField.City));
        assertEquals(required, error(signIn, CreateAccountField.State));
        // An empty birth date is reported with the invalid-date message, not the required one.
        assertEquals(signIn.getString(R.string.error_invalid_birth_date), error(signIn, CreateAccountField.BirthDate));
        assertEquals(signIn.getString(R.string.error_agreement_required), error(signIn, CreateAccountField.LiabilityRelease));

        // Switching to Canada loads its states, and Ontario is chosen; switching back to the
        // United States means fillInAndCreate must pick California from the reloaded list, which
        // the stored "CA" and "US" confirm.
        choose(signIn, CreateAccountField.Country, "Canada");
        choose(signIn, CreateAccountField.State, "Ontario");
        choose(signIn, CreateAccountField.Country, "United States");
        fillInAndCreate(signIn);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        StudioData.Account jonas = server.findAccount("jonas.berg@example.com");
        assertEquals(jonas.userId, SessionManager.getUser().getId());
        assertEquals("Studio2024", jonas.password);
        assertEquals("1992-06-15", jonas.birthDate);
        assertEquals("CA", jonas.state);
        assertEquals("9 Valencia Street", jonas.address);
        assertEquals("US", jonas.country);
    }

    @Test
    public void profileIsFilledFromTheClientValidatedAndSaved() {
        signIn();
        openMainScreen();
        UpdateProfileActivity profile = Robolectric.buildActivity(UpdateProfileActivity.class).setup().get();
        // The wait covers both the info value and the spinner having moved past its first entry,
        // so the form has both loaded the client's state and shown it.
        waitFor("the client's state", () -> "CA".equals(CreateAccountField.State.getInfo().getValue())
                && ((Spinner) field(profile, CreateAccountField.State).getInput()).getSelectedItemPosition() > 0);
        assertEquals("San Francisco", ((EditText) field(profile, CreateAccountField.City).getInput()).getText().toString());
        assertEquals("1990-04-12", CreateAccountField.BirthDate.getInfo().getValue());

        type(profile, CreateAccountField.City, "Oakland");
        type(profile, CreateAccountField.MobilePhone, "");
        // A birth date in 2100 lies in the future and is rejected; the month is 0-based, so 0 is
        // January.
        pickDate(profile, CreateAccountField.BirthDate, 2100, 0, 1);
        profile.findViewById(R.id.save_profile).performClick();
        // Validation on save is synchronous, so errors are asserted at once; City holds a value
        // and shows no error, and the screen stays open.
        assertEquals(profile.getString(R.string.error_field_required), error(profile, CreateAccountField.MobilePhone));
        assertEquals(profile.getString(R.string.error_invalid_birth_date), error(profile, CreateAccountField.BirthDate));
        assertNull(error(profile, CreateAccountField.City));
        assertFalse(profile.isFinishing());

        type(profile, CreateAccountField.MobilePhone, "4155550999");
        // 1990, 3, 12 gives "1990-04-12", the client's stored birth date again, which passes.
        pickDate(profile, CreateAccountField.BirthDate, 1990, 3, 12);
        profile.findViewById(R.id.save_profile).performClick();
        waitFor("the saved profile", profile::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        StudioData.Account anna = server.findAccount("anna.kowalski@example.com");
        // The saved city and phone reached the server's account.
        assertEquals("Oakland", anna.city);
        assertEquals("4155550999", anna.phone);
    }
}
