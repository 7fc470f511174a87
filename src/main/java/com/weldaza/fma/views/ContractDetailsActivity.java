/*
 * Runs a contract purchase through PosCheckoutPresenter. Continue adds the package to a cart, a
 * successful add reloads the cart, and onCartReceived reads the cart's contract package to decide
 * whether to open its terms or the checkout. The inCart flag links these steps across leaving and
 * returning: onResume reloads the cart only after the terms were opened, so coming back from them
 * moves the user on. The presenter's listener is set in onResume and detached in onPause.
 */
package com.weldaza.fma.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.galrelor.android.api.sales.model.pos.cart.Cart;
import com.galrelor.android.api.sales.model.pos.packages.CartPackage;
import com.galrelor.android.api.sales.model.pos.packages.CatalogPackage;
import com.galrelor.android.util.AuthUtils;
import com.galrelor.converters.PaymentHelper;
import com.weldaza.fma.domain.view.PosCheckoutPresenter;
import com.weldaza.fma.util.CartItemBatch;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.hardcorepilates.R;

/**
 * A contract (autopay) package: its name and autopay price. Continue puts it in a new cart and
 * opens its terms (ContractTermsConditionsActivity), which lead on to signing it
 * (ContractSignatureActivity). Back here with the contract signed, the checkout opens.
 */
public class ContractDetailsActivity extends FMAActionBarActivity
        implements PosCheckoutPresenter.CartListener, CartItemBatch.BatchListener {

    /**
     * This extra holds the package serialized with AuthUtils. onCreate throws when the package
     * cannot be read back.
     */
    private static final String EXTRA_PACKAGE = "ContractDetailsActivity.EXTRA_PACKAGE";

    private CatalogPackage catalogPackage;
    private PosCheckoutPresenter presenter;
    private DialogHelper dialogHelper;
    /**
     * Whether the package went into the cart, so coming back here means the terms were seen.
     */
    private boolean inCart;

    public static Intent createIntent(Context context, CatalogPackage catalogPackage) {
        return new Intent(context, ContractDetailsActivity.class)
                .putExtra(EXTRA_PACKAGE, AuthUtils.serialize(catalogPackage));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.contract_details_title);

        // Without a readable package the screen cannot work, so a missing or bad extra ends in
        // IllegalArgumentException.
        catalogPackage = AuthUtils.deserialize(getIntent().getStringExtra(EXTRA_PACKAGE), CatalogPackage.class);
        if (catalogPackage == null) {
            throw new IllegalArgumentException("You must pass a catalog package to the intent");
        }
        dialogHelper = new DialogHelper(this);
        presenter = new PosCheckoutPresenter();

        ((TextView) findViewById(R.id.contract_name)).setText(catalogPackage.getName());
        ((TextView) findViewById(R.id.contract_price)).setText(getString(R.string.contract_autopay_price,
                PaymentHelper.getCurrencyFormat().format(catalogPackage.getPricing().getAutopayPrice())));
        // Each tap restarts the add-then-load sequence.
        findViewById(R.id.contract_continue).setOnClickListener(this::onContinueClicked);
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.setCartListener(this);
        // On the first resume inCart is false and nothing loads. After the terms were opened,
        // returning reloads the cart to see whether the contract is now signed.
        if (inCart) {
            dialogHelper.showProgress();
            presenter.loadCart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching stops callbacks while the screen is paused. The progress is hidden so it is
        // not left showing while the screen is away.
        presenter.detach();
        dialogHelper.hideProgress();
    }

    private void onContinueClicked(View view) {
        // Cleared so that the cart received next opens the terms again, even if they were opened
        // before.
        inCart = false;
        dialogHelper.showProgress();
        // This screen is the batch listener, so the add ends in onItemsAdded or onItemsFailed. The
        // progress stays up until the cart callback.
        presenter.addItemToCart(null, null, catalogPackage, this);
    }

    @Override
    public void onItemsAdded() {
        // The cart is reloaded so that onCartReceived sees the package as the cart holds it.
        presenter.loadCart();
    }

    @Override
    public void onItemsFailed(VolleyError error) {
        onCartFailed(error);
    }

    /**
     * With the contract signed the checkout opens; otherwise its terms (again).
     */
    @Override
    public void onCartReceived(Cart cart) {
        dialogHelper.hideProgress();
        CartPackage cartPackage = PaymentHelper.getContractPackage(cart);
        // A cart with no contract package cannot go on. Clearing inCart stops onResume from
        // reloading.
        if (cartPackage == null) {
            inCart = false;
            Toast.makeText(this, R.string.generic_error_message, Toast.LENGTH_SHORT).show();
        } else if (cartPackage.isSigned()) {
            // finish removes this screen, so leaving the checkout does not land back here.
            startActivity(POSCheckoutActivity.createIntent(this));
            finish();
        } else if (!inCart) {
            inCart = true;
            startActivity(ContractTermsConditionsActivity.createIntent(this, cartPackage));
        }
    }

    @Override
    public void onCartFailed(Exception e) {
        dialogHelper.hideProgress();
        Toast.makeText(this, R.string.generic_error_message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDiscountFailed(Exception e) {
    }

    @Override
    public void onDiscountDone() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves the same as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
