/*
 * Tests the signature screens while Anna is signed in. The first is LiabilitySignatureActivity,
 * reached from the liability-release checkbox in the required-fields form a class booking brings
 * up. The second is ContractSignatureActivity, reached from a membership's details and terms in
 * the shop. setUp clears Anna's release flag and signs in; tickIAgree walks to the checkbox once
 * per test and keeps main and agree for later checks. Screens started by another activity are
 * built with Robolectric.buildActivity from the intent that activity started, and results are
 * handed back with receiveResult. Tests then check uploads, the client flag, toasts, dialogs and
 * leftover signature files.
 */
package com.weldaza.fma.views;

import static com.weldaza.fma.AppTestSupport.collectTexts;
import static com.weldaza.fma.AppTestSupport.dialog;
import static com.weldaza.fma.AppTestSupport.freshServer;
import static com.weldaza.fma.AppTestSupport.rowsOnceShown;
import static com.weldaza.fma.AppTestSupport.signIn;
import static com.weldaza.fma.AppTestSupport.started;
import static com.weldaza.fma.AppTestSupport.tapRow;
import static com.weldaza.fma.AppTestSupport.waitFor;
import static com.weldaza.fma.SignInScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.weldaza.fma.PlayServicesPresent;
import com.weldaza.fma.SignInScreens;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.CreateAccountField;
import com.weldaza.fma.views.schedule.ScheduleFragment;
import com.weldaza.fma.views.schedule.ScheduleTest;
import com.weldaza.fma.views.widgets.CreateAccountFieldView;
import com.weldaza.hardcorepilates.R;
import com.weldaza.stubserver.StudioData;
import com.weldaza.stubserver.StudioState;
import com.weldaza.stubserver.UploadedFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Signing on the pad as the client does: the liability waiver (uploaded as an image, the client
 * marked as agreed), reached through the account check before a booking, and a contract bought in
 * the shop, after its terms (the signature goes with the cart's package).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureTest {

    /**
     * The site every upload must carry; the contract test's cart URL holds the same number.
     */
    private static final int SITE_ID = 5731;

    private StudioState server;
    private StudioData.Account anna;
    /**
     * main and agree stay null until tickIAgree first runs, then are reused for the rest of the
     * test.
     */
    private MainNavigationActivity main;
    private CheckBox agree;

    @Before
    public void setUp() {
        server = freshServer();
        anna = server.findAccount("anna.kowalski@example.com");
        // Cleared so the release field is offered and the tests can see the upload set it again.
        anna.liabilityReleased = false;
        signIn();
    }

    /**
     * Ticks "I agree" as the client meets it: booking a class, the account check offers the
     * studio's required fields, the liability release among them. The waiver it opens, for a result.
     */
    private Intent tickIAgree() {
        // The route to the form runs once per test; later calls only click the box again.
        if (main == null) {
            main = SignInScreens.openMainScreen();
            waitFor("the schedule", () -> shown(main) instanceof ScheduleFragment && shown(main).isResumed());
            ScheduleFragment host = (ScheduleFragment) shown(main);
            ScheduleTest.nextDays(host, 5);
            ScheduleTest.primary(ScheduleTest.openClass(ScheduleTest.list(host), "Stretch & Restore")).performClick();
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The field view is found by the LiabilityRelease constant used as its tag, and its
            // input is cast to CheckBox.
            waitFor("the release field", () -> main.getWindow().getDecorView().findViewWithTag(CreateAccountField.LiabilityRelease) != null);
            agree = (CheckBox) ((CreateAccountFieldView<?>) main.getWindow().getDecorView()
                    .findViewWithTag(CreateAccountField.LiabilityRelease)).getInput();
        }
        // Ticking starts the waiver for a result instead of just setting the value, so the started
        // intent is taken from the shadow and checked.
        agree.performClick();
        Intent waiver = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LiabilitySignatureActivity.class.getName(), waiver.getComponent().getClassName());
        return waiver;
    }

    private LiabilitySignatureActivity openWaiver(Intent intent) {
        // The submit item exists only once the options menu is built, which is why the helper
        // waits for it after setup.
        LiabilitySignatureActivity waiver = Robolectric.buildActivity(LiabilitySignatureActivity.class, intent).setup().get();
        waitFor("the submit button", () -> waiver.getSubmitItem() != null);
        return waiver;
    }

    /**
     * One stroke made of down, move and up events at three points, 0, 20 and 40 ms after now; the
     * tests rely on this being enough for the pad to hold a signature.
     */
    private static void drawStroke(View pad) {
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 80, 70, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 140, 50, 0));
    }

    private static void submit(Activity activity) {
        // Submit is the menu item with id menu_item, clicked through the shadow as a tap on the
        // action bar would.
        shadowOf(activity).clickMenuItem(R.id.menu_item);
    }

    private static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static boolean isJpeg(byte[] data) {
        // A JPEG begins with the bytes FF D8; masking turns Java's signed byte into 0 to 255
        // before comparing, for example -1 & 0xff = 255 = 0xFF.
        return data.length > 2 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8;
    }

    private static boolean noSignatureFileLeft(Activity activity) {
        // The tests expect these files to be gone after each upload attempt; list returns null if
        // the directory can't be read, and that counts as none left.
        String[] files = activity.getFilesDir().list((dir, name) -> name.startsWith("signature_"));
        return files == null || files.length == 0;
    }

    @Test
    public void signingTheWaiverUploadsTheSignatureMarksTheClientAndLeavesIAgreeTicked() {
        Intent waiverIntent = tickIAgree();
        LiabilitySignatureActivity waiver = openWaiver(waiverIntent);
        assertTrue(shownTexts(waiver).contains(
                "I, Anna Kowalski, have read the studio's liability release and agree to it."));
        // Submit stays hidden until something is drawn.
        assertFalse(waiver.getSubmitItem().isVisible());

        drawStroke(waiver.getSignatureView());
        assertTrue(waiver.getSubmitItem().isVisible());
        submit(waiver);

        waitFor("the upload", waiver::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(waiver).getResultCode());
        assertEquals("Anna Kowalski signed the liability waiver. It was sent to the studio.", ShadowToast.getTextOfLatestToast());
        assertTrue(anna.liabilityReleased);
        UploadedFile upload = server.getUploads().get(0);
        assertEquals(SITE_ID, upload.siteId);
        assertEquals(anna.clientId, upload.clientId);
        // \d+ requires one or more digits between the prefix and .jpg.
        assertTrue(upload.fileName.matches("signature_\\d+\\.jpg"));
        // the release text is rendered above the signed area, 800 pixels wide
        byte[] jpeg = upload.getData();
        assertTrue(isJpeg(jpeg));
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        View signedArea = waiver.getParentLayout();
        assertEquals(800, image.getWidth());
        // The signed area scaled to 800 pixels gives the expected height, e.g. a 400×200 area
        // becomes 800×400, so a taller image must hold more than the pad. The multiplication comes
        // first so integer division keeps precision.
        assertTrue(image.getHeight() > signedArea.getHeight() * 800 / signedArea.getWidth());
        assertTrue(noSignatureFileLeft(waiver));

        // back in the required-fields form, the box stays ticked
        shadowOf(main).receiveResult(waiverIntent, shadowOf(waiver).getResultCode(), null);
        assertTrue(agree.isChecked());
        assertEquals("true", CreateAccountField.LiabilityRelease.getInfo().getValue());
    }

    @Test
    public void anEmptyPadIsNotSentAndClearEmptiesThePad() {
        LiabilitySignatureActivity waiver = openWaiver(tickIAgree());
        View hint = waiver.getSignHereHint();

        // An empty pad is not sent; the required-signature text appears on screen instead.
        submit(waiver);
        waitFor("the message", () -> shownTexts(waiver)
                .contains(waiver.getString(R.string.required_signature)));

        drawStroke(waiver.getSignatureView());
        assertEquals(View.GONE, hint.getVisibility());
        assertTrue(waiver.getSubmitItem().isVisible());
        // Clear empties the pad, shows the hint again and hides submit.
        waiver.findViewById(R.id.signature_view_clear_button).performClick();
        assertFalse(waiver.getSignatureView().hasSignature());
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertFalse(waiver.getSubmitItem().isVisible());

        // A second submit after clearing uploads nothing and leaves the activity open.
        submit(waiver);
        assertFalse(waiver.isFinishing());
        assertTrue(server.getUploads().isEmpty());
        assertFalse(anna.liabilityReleased);
    }

    @Test
    public void aFailedUploadShowsTheErrorAndCanBeSentAgain() {
        // Only the next request to api/files answers 500, so the retry below succeeds.
        server.failNext("api/files", 500);
        LiabilitySignatureActivity waiver = openWaiver(tickIAgree());
        drawStroke(waiver.getSignatureView());
        submit(waiver);

        String failed = waiver.getString(R.string.liability_upload_failed);
        AlertDialog error = dialog();
        assertEquals(failed, shadowOf(error).getMessage().toString());
        assertFalse(waiver.isFinishing());
        assertTrue(waiver.getSubmitItem().isVisible());
        assertFalse(anna.liabilityReleased);
        // A failed upload also removes the signature file and keeps submit visible for a retry.
        assertTrue(noSignatureFileLeft(waiver));

        // After the error is dismissed, the same drawing is sent again without redrawing.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        submit(waiver);
        waitFor("the upload", waiver::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(waiver).getResultCode());
        assertTrue(anna.liabilityReleased);
    }

    @Test
    public void signingAContractAfterItsTermsSendsTheSignatureWithTheCartPackage() {
        MainNavigationActivity shop = PointOfSaleTest.openShop(SignInScreens.openMainScreen());
        POSServicesActivity memberships = PointOfSaleTest.category(shop, "Memberships and autopay");
        assertTrue(rowsOnceShown(memberships, "Unlimited Monthly Membership").contains("$179.00"));
        tapRow(memberships, "Unlimited Monthly Membership");
        // Robolectric doesn't launch started activities, so each next screen is built from the
        // intent started(...) finds for its class.
        ActivityController<ContractDetailsActivity> details = Robolectric.buildActivity(ContractDetailsActivity.class,
                started(ContractDetailsActivity.class)).setup();
        details.get().findViewById(R.id.contract_continue).performClick();
        ContractTermsConditionsActivity terms = Robolectric.buildActivity(ContractTermsConditionsActivity.class,
                started(ContractTermsConditionsActivity.class)).setup().get();
        assertEquals("Please read the terms of Unlimited Monthly Membership before you sign.",
                ((TextView) terms.findViewById(R.id.activity_contract_terms_header)).getText().toString());
        terms.findViewById(R.id.activity_contract_terms_button_next).performClick();
        ContractSignatureActivity signing = Robolectric.buildActivity(ContractSignatureActivity.class,
                started(ContractSignatureActivity.class)).setup().get();
        // Moving on to signing closes the terms screen.
        assertTrue(terms.isFinishing());
        waitFor("the submit button", () -> signing.getSubmitItem() != null);

        // Back without signing, the contract does not go on to checkout.
        server.clearCalls();
        // Pausing and resuming the details screen stands for coming back to it; unsigned, it
        // reloads the cart and starts nothing.
        details.pause().resume();
        waitFor("the cart", () -> server.getCalls().contains("GET payments/sites/5731/cart")
                && !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(details.get()).peekNextStartedActivity());
        assertTrue(shownTexts(signing).contains(
                "I, Anna Kowalski, agree to the terms and conditions of Unlimited Monthly Membership."));

        drawStroke(signing.getSignatureView());
        submit(signing);
        waitFor("the signed contract", signing::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signing).getResultCode());
        UploadedFile contract = server.getUploads().get(0);
        assertEquals(anna.clientId, contract.clientId);
        assertTrue(contract.fileName.startsWith("contract_"));
        assertTrue(isJpeg(contract.getData()));

        // back on the contract, the signed package goes on to the checkout
        details.pause().resume();
        started(POSCheckoutActivity.class);
    }

    @Test
    public void backingOutOfTheWaiverUnticksIAgree() {
        Intent waiverIntent = tickIAgree();
        // A cancelled result unticks the box and stores "false" as the field's value.
        shadowOf(main).receiveResult(waiverIntent, Activity.RESULT_CANCELED, null);
        assertFalse(agree.isChecked());
        assertEquals("false", CreateAccountField.LiabilityRelease.getInfo().getValue());
    }
}
