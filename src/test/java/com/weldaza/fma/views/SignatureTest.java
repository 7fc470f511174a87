package com.weldaza.fma.views;

import static com.weldaza.fma.AppTestSupport.freshServer;
import static com.weldaza.fma.AppTestSupport.signIn;
import static com.weldaza.fma.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galrelor.android.api.sales.model.pos.packages.CatalogPackage;
import com.galrelor.android.util.AuthUtils;
import com.galrelor.data.api.request.ApiRequestManager;
import com.galrelor.domain.LiabilityRelease;
import com.weldaza.fma.PlayServicesPresent;
import com.weldaza.fma.SignInScreens;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.CreateAccountField;
import com.weldaza.fma.util.ActivityNavigator;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Signing on the pad as the client does: the liability waiver (uploaded as an image, the client
 * marked as agreed) and a contract after its terms (the signature goes with the cart's package).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureTest {

    private static final int SITE_ID = 5731;

    private StudioState server;
    private StudioData.Account anna;

    @Before
    public void setUp() {
        server = freshServer();
        anna = server.findAccount("anna.kowalski@example.com");
        anna.liabilityReleased = false;
        signIn();
    }

    /** The site's release, fetched as the account check does, and the waiver opened for it. */
    private LiabilitySignatureActivity openWaiver() {
        LiabilityRelease[] release = new LiabilityRelease[1];
        ApiRequestManager.getInstance().getAccountApi().getLiabilityRelease(SITE_ID,
                response -> release[0] = response, error -> { });
        waitFor("the liability release", () -> release[0] != null);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(fragment, "flow").commitNow();
        ActivityNavigator.startLiabilitySignature(fragment, SITE_ID, release[0]);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;

        LiabilitySignatureActivity waiver = Robolectric.buildActivity(LiabilitySignatureActivity.class, intent)
                .setup().get();
        waitFor("the submit button", () -> waiver.getSubmitItem() != null);
        return waiver;
    }

    private static void drawStroke(View pad) {
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 80, 70, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 140, 50, 0));
    }

    private static void submit(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_item);
    }

    private static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static Intent nextStarted(Activity activity) {
        waitFor("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static boolean isJpeg(byte[] data) {
        return data.length > 2 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8;
    }

    private static boolean noSignatureFileLeft(Activity activity) {
        String[] files = activity.getFilesDir().list((dir, name) -> name.startsWith("signature_"));
        return files == null || files.length == 0;
    }

    @Test
    public void signingTheWaiverUploadsTheSignatureAndMarksTheClient() {
        LiabilitySignatureActivity waiver = openWaiver();
        assertTrue(shownTexts(waiver.getWindow().getDecorView()).contains(
                "I, Anna Kowalski, have read the studio's liability release and agree to it."));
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
        assertTrue(upload.fileName.matches("signature_\\d+\\.jpg"));
        // the release text is rendered above the signed area, 800 pixels wide
        byte[] jpeg = upload.getData();
        assertTrue(isJpeg(jpeg));
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        View signedArea = waiver.getParentLayout();
        assertEquals(800, image.getWidth());
        assertTrue(image.getHeight() > signedArea.getHeight() * 800 / signedArea.getWidth());
        assertTrue(noSignatureFileLeft(waiver));
    }

    @Test
    public void anEmptyPadIsNotSentAndClearEmptiesThePad() {
        LiabilitySignatureActivity waiver = openWaiver();
        View hint = waiver.getSignHereHint();

        submit(waiver);
        waitFor("the message", () -> shownTexts(waiver.getWindow().getDecorView())
                .contains(waiver.getString(R.string.required_signature)));

        drawStroke(waiver.getSignatureView());
        assertEquals(View.GONE, hint.getVisibility());
        assertTrue(waiver.getSubmitItem().isVisible());
        waiver.findViewById(R.id.signature_view_clear_button).performClick();
        assertFalse(waiver.getSignatureView().hasSignature());
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertFalse(waiver.getSubmitItem().isVisible());

        submit(waiver);
        assertFalse(waiver.isFinishing());
        assertTrue(server.getUploads().isEmpty());
        assertFalse(anna.liabilityReleased);
    }

    @Test
    public void aFailedUploadShowsTheErrorAndCanBeSentAgain() {
        server.failNext("api/files", 500);
        LiabilitySignatureActivity waiver = openWaiver();
        drawStroke(waiver.getSignatureView());
        submit(waiver);

        String failed = waiver.getString(R.string.liability_upload_failed);
        waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(waiver.isFinishing());
        assertTrue(waiver.getSubmitItem().isVisible());
        assertFalse(anna.liabilityReleased);
        assertTrue(noSignatureFileLeft(waiver));

        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        submit(waiver);
        waitFor("the upload", waiver::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(waiver).getResultCode());
        assertTrue(anna.liabilityReleased);
    }

    @Test
    public void signingAContractAfterItsTermsSendsTheSignatureWithTheCartPackage() {
        // the app's start gives the session its studio and client, as the shop has them
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        waitFor("the notification prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        nextStarted(splash);

        CatalogPackage membership = AuthUtils.fromJson("{\"id\": 52, \"name\": \"Unlimited Monthly Membership\"}",
                CatalogPackage.class);
        ActivityController<ContractDetailsActivity> details = Robolectric.buildActivity(ContractDetailsActivity.class,
                ContractDetailsActivity.createIntent(splash, membership)).setup();
        details.get().findViewById(R.id.contract_continue).performClick();
        ContractTermsConditionsActivity terms = Robolectric.buildActivity(ContractTermsConditionsActivity.class,
                nextStarted(details.get())).setup().get();
        terms.findViewById(R.id.activity_contract_terms_button_next).performClick();
        ContractSignatureActivity signing = Robolectric.buildActivity(ContractSignatureActivity.class,
                nextStarted(terms)).setup().get();
        waitFor("the submit button", () -> signing.getSubmitItem() != null);
        assertTrue(shownTexts(signing.getWindow().getDecorView()).contains(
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
        assertEquals(POSCheckoutActivity.class.getName(), nextStarted(details.get()).getComponent().getClassName());
    }

    @Test
    public void tickingIAgreeInTheRequiredFieldsFormOpensTheWaiverToSign() {
        MainNavigationActivity main = SignInScreens.openMainScreen();
        main.navigateTo(ActivityNavigator.requiredFieldsScreen());
        waitFor("the release field", () -> main.getWindow().getDecorView().findViewWithTag(CreateAccountField.LiabilityRelease) != null);
        CheckBox agree = (CheckBox) ((CreateAccountFieldView<?>) main.getWindow().getDecorView()
                .findViewWithTag(CreateAccountField.LiabilityRelease)).getInput();

        // backing out of the waiver unticks the box
        agree.performClick();
        Intent waiverIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LiabilitySignatureActivity.class.getName(), waiverIntent.getComponent().getClassName());
        shadowOf(main).receiveResult(waiverIntent, Activity.RESULT_CANCELED, null);
        assertFalse(agree.isChecked());
        assertEquals("false", CreateAccountField.LiabilityRelease.getInfo().getValue());

        // signing it leaves the box ticked, the server having recorded the agreement
        agree.performClick();
        waiverIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        LiabilitySignatureActivity waiver = Robolectric.buildActivity(LiabilitySignatureActivity.class, waiverIntent)
                .setup().get();
        waitFor("the submit button", () -> waiver.getSubmitItem() != null);
        drawStroke(waiver.getSignatureView());
        submit(waiver);
        waitFor("the upload", waiver::isFinishing);
        shadowOf(main).receiveResult(waiverIntent, shadowOf(waiver).getResultCode(), null);
        assertTrue(agree.isChecked());
        assertEquals("true", CreateAccountField.LiabilityRelease.getInfo().getValue());
        assertTrue(anna.liabilityReleased);
        assertEquals(SITE_ID, server.getUploads().get(0).siteId);
    }
}
