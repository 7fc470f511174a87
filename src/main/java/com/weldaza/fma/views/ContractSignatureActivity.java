/*
 * Extends the signature screen from SignatureEntryActivity to sign a contract package. The package
 * arrives in the intent, and the header names the signed-in user and the package. submitSignature
 * draws the signed area into a JPEG, stores it Base64 on the package and hands the package to the
 * presenter. onDiscountDone then finishes with RESULT_OK, while onCartFailed brings the submit
 * item back and shows an error dialog. The presenter's listener is set in onCreate and cleared in
 * onDestroy.
 */
package com.weldaza.fma.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;

import com.galrelor.android.api.sales.model.pos.cart.Cart;
import com.galrelor.android.api.sales.model.pos.packages.CartPackage;
import com.galrelor.android.util.AuthUtils;
import com.galrelor.android.util.encoding.StringEncoder;
import com.galrelor.android.views.BitmapUtils;
import com.galrelor.android.views.dialogs.base.AlertDialogFragment;
import com.galrelor.data.session.SessionManager;
import com.weldaza.fma.domain.view.PosCheckoutPresenter;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.hardcorepilates.R;

/**
 * Signing a contract package after its terms: the signed area goes with the cart's package to
 * the sales service (PosCheckoutPresenter.addPackageToCart), and RESULT_OK tells the checkout the
 * contract is signed.
 */
public class ContractSignatureActivity extends SignatureEntryActivity implements PosCheckoutPresenter.CartListener {

    private static final String BUNDLE_KEY_CART_CONTRACT = "BUNDLE_KEY_CART_CONTRACT";

    private CartPackage cartPackage;
    private PosCheckoutPresenter presenter;
    private DialogHelper dialogHelper;

    public static Intent createIntent(Context context, CartPackage cartPackage) {
        Intent intent = new Intent(context, ContractSignatureActivity.class);
        // The package is serialized with AuthUtils and then passed through StringEncoder. onCreate
        // decodes and deserializes in the opposite order, so the two steps must stay matched.
        intent.putExtra(BUNDLE_KEY_CART_CONTRACT, StringEncoder.encode(AuthUtils.serialize(cartPackage)));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cartPackage = AuthUtils.deserialize(StringEncoder.decode(getIntent().getStringExtra(BUNDLE_KEY_CART_CONTRACT)),
                CartPackage.class);
        dialogHelper = new DialogHelper(this);
        presenter = new PosCheckoutPresenter();
        presenter.setCartListener(this);
        // Building the header needs a signed-in user, because getUser() is dereferenced directly.
        setHeaderText(getString(R.string.contract_signature_header, SessionManager.getUser().getFullName(),
                cartPackage.getCatalogPackage().getName()));
    }

    @Override
    protected void onDestroy() {
        presenter.setCartListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean created = super.onCreateOptionsMenu(menu);
        // The submit item is hidden when the menu is built.
        getSubmitItem().setVisible(false);
        return created;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // R.id.menu_item is treated as submit. The super call still runs afterwards.
        if (item.getItemId() == R.id.menu_item) {
            submitSignature();
        }
        return super.onOptionsItemSelected(item);
    }

    private void submitSignature() {
        // An empty signature pad only shows a snackbar and sends nothing.
        if (!getSignatureView().hasSignature()) {
            Snackbar.make(getSignatureView(), getString(R.string.required_signature), Snackbar.LENGTH_LONG).show();
            return;
        }
        // Hiding the item and showing progress keeps a second tap from sending the signature twice
        // while the request runs.
        getSubmitItem().setVisible(false);
        dialogHelper.showProgress();
        // The whole parent layout is drawn into the bitmap, not just the signature view.
        Bitmap signature = BitmapUtils.viewToBitmap(getParentLayout(), 800, getSignatureView().getBitmapConfig());
        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        cartPackage.setSignature(Base64.encodeToString(BitmapUtils.toJpeg(signature, 80), Base64.NO_WRAP));
        // The bitmap is recycled once it is encoded, so it must not be used after this line.
        signature.recycle();
        // The result arrives in onDiscountDone on success or in onCartFailed on failure.
        presenter.addPackageToCart(cartPackage);
    }

    /**
     * The presenter reports the saved package here.
     */
    @Override
    public void onDiscountDone() {
        dialogHelper.hideProgress();
        // The result is set before finish so that the caller receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCartFailed(Exception e) {
        dialogHelper.hideProgress();
        // The submit item is shown again so the user can retry after the error.
        getSubmitItem().setVisible(true);
        new AlertDialogFragment<>()
            .setMessageText(R.string.contract_signature_failed)
            .setPositiveButtonText(android.R.string.ok)
            .show(getSupportFragmentManager(), "ContractSignatureErrorDialog");
    }

    @Override
    public void onCartReceived(Cart cart) {
    }

    @Override
    public void onDiscountFailed(Exception e) {
    }
}
