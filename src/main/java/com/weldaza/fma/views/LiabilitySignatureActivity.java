/*
 * Collects a member's signature for a liability release and uploads it as a single image. It
 * builds on the base signature screen, which supplies the views and the submit menu item. onCreate
 * reads the site id and release from the extras and the user name from the session, and finishes
 * if any of them is missing. Submitting renders the release text and the signature into one bitmap
 * on a background thread, saves it as a JPEG and uploads it. The outcome comes back through one of
 * two callbacks. Each one frees the bitmap and file, records an analytics event and hands UI work
 * back to the main thread.
 */
package com.weldaza.fma.views;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.hardcorepilates.R;
import com.galrelor.android.views.BitmapUtils;
import com.galrelor.android.views.dialogs.base.AlertDialogFragment;
import com.galrelor.data.api.request.ApiRequestManager;
import com.galrelor.data.session.SessionManager;
import com.galrelor.domain.LiabilityRelease;

import java.io.File;
import java.util.Date;

public class LiabilitySignatureActivity extends SignatureEntryActivity {

    private LiabilityRelease liabilityRelease;
    private String userName = "";
    private int siteId = 0;
    private DialogHelper dialogHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing key yields 0, which the user-name check below treats as invalid.
            siteId = extras.getInt("KEY_BUNDLE_SITEID", 0);
            liabilityRelease = extras.getParcelable("KEY_BUNDLE_LIABILITY_RELEASE");

            if (liabilityRelease == null) {
                Snackbar.make(getSignatureView(), getString(R.string.liability_waiver_error_message), Snackbar.LENGTH_SHORT).show();
                finish();
            }
        }

        userName = SessionManager.getUser().getFullName();
        // With no extras at all, siteId stays 0, so this check also ends the activity.
        if (userName == null || userName.isEmpty() || siteId == 0) {
            Snackbar.make(getSignatureView(), getString(R.string.liability_waiver_error_message), Snackbar.LENGTH_SHORT).show();
            finish();
        }

        dialogHelper = new DialogHelper(this);

        setHeaderText(getString(R.string.liability_signature_header, userName));
    }

    private void submitSignature() {
        if (!getSignatureView().hasSignature()) {
            Snackbar.make(getSignatureView(), getString(R.string.required_signature), Snackbar.LENGTH_LONG).show();
        } else {
            // Hiding submit blocks a second upload while one is running. showUploadError shows it
            // again.
            getSubmitItem().setVisible(false);
            dialogHelper.showProgress();
            // Rendering, encoding and saving the image, and starting the request, all happen off
            // the main thread.
            new Thread(this::uploadSignature).start();
        }
    }

    private void uploadSignature() {
        String liabilityText = StringUtils.toPlainText(liabilityRelease.getText());

        Bitmap signatureBitmap = BitmapUtils.viewToBitmap(getParentLayout(), 800, getSignatureView().getBitmapConfig());

        // The fifth argument is the signature width divided by 30 using integer division, so a
        // width of 900 gives 30. The text image is made as wide as the signature so the two can be
        // merged.
        Bitmap textBitmap = BitmapUtils.textToBitmap(liabilityText,
                                                             ContextCompat.getColor(this, R.color.white),
                                                             ContextCompat.getColor(this, R.color.black_2), signatureBitmap.getWidth(), signatureBitmap.getWidth()/30,
                                                             getSignatureView().getBitmapConfig());
        Bitmap resultBmp = BitmapUtils.mergeBitmaps(textBitmap, signatureBitmap, getSignatureView().getBitmapConfig());

        // Only the merged bitmap is still needed, and it is kept for the upload callbacks to
        // release.
        textBitmap.recycle();
        signatureBitmap.recycle();

        // The timestamp in the name keeps files from separate attempts apart.
        File signatureFile = BitmapUtils.saveToFile("signature_" + new Date().getTime() + ".jpg",
                                                       getFilesDir(), resultBmp, false, 80);

        // Both callbacks receive the merged bitmap and the file so that each outcome releases
        // them.
        ApiRequestManager.getInstance().getSiteRequests().uploadFile(signatureFile, siteId,
                                                                         response -> onUploadSucceeded(resultBmp,
                                                                                                       signatureFile, response),
                                                                         error -> onUploadFailed(resultBmp, signatureFile, error));
    }

    private void onUploadSucceeded(Bitmap bitmap, File signatureFile, Void response) {
        bitmap.recycle();
        signatureFile.delete();
        // The dialog, toast and finish touch the UI, so they are posted to the main thread.
        runOnUiThread(this::showSignatureSent);
        // Success and failure log the same event name, told apart only by the Error flag (false
        // here, true on failure).
        AnalyticsTracker.getInstance()
            .trackEvent("(My Info) | Liability waiver signed", new Object[]{"Error", false});
    }

    private void showSignatureSent() {
        Toast.makeText(getApplicationContext(), userName + " " +
                               getString(R.string.liability_successfully_sent), Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        dialogHelper.hideProgress();
        finish();
    }

    private void onUploadFailed(Bitmap bitmap, File signatureFile, VolleyError error) {
        bitmap.recycle();
        signatureFile.delete();
        runOnUiThread(this::showUploadError);
        AnalyticsTracker.getInstance()
            .trackEvent("(My Info) | Liability waiver signed", new Object[]{"Error", true});
    }

    private void showUploadError() {
        // The submit item is shown again so the user can retry with the same signature.
        getSubmitItem().setVisible(true);
        dialogHelper.hideProgress();
        new AlertDialogFragment<>()
            .setMessageText(R.string.liability_upload_failed)
            .setPositiveButtonText(android.R.string.ok)
            .show(getSupportFragmentManager(), "LiabilityErrorDialog");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean created = super.onCreateOptionsMenu(menu);
        getSubmitItem().setTitle(getResources().getString(R.string.submit));
        // This overrides the base class, which would show the item if a signature already exists.
        // The base class's onSignatureStarted reveals it once drawing begins.
        getSubmitItem().setVisible(false);
        return created;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class still receives the item afterwards, which is where the home button is
        // handled.
        if(item.getItemId() == R.id.menu_item) {
            submitSignature();
        }

        return super.onOptionsItemSelected(item);
    }
}
