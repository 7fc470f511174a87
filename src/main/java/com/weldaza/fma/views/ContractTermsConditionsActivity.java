/*
 * Shows a contract's terms as HTML and then passes the same cart package on to the signature
 * screen. createIntent packs the package as an encoded serialized string, and onCreate unpacks it
 * from saved state or the intent. onCreate then checks that a catalog package and a contract
 * template are present and hands the package to showPackage, which fills the header and the
 * WebView. The WebView follows the activity lifecycle through onResume, onPause and onDestroy.
 * Next opens ContractSignatureActivity and closes this screen.
 */
package com.weldaza.fma.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.weldaza.hardcorepilates.R;
import com.galrelor.android.api.sales.model.pos.catalog.ContractItemMetadataTemplate;
import com.galrelor.android.api.sales.model.pos.packages.CartPackage;
import com.galrelor.android.util.AuthUtils;
import com.galrelor.android.util.encoding.StringEncoder;

public class ContractTermsConditionsActivity extends FMAActionBarActivity {

    /**
     * The same key is used for the intent extra and the saved-state entry, so createIntent,
     * onCreate and onSaveInstanceState must all encode and decode the value the same way.
     */
    private static final String BUNDLE_KEY_CART_CONTRACT = "BUNDLE_KEY_CART_CONTRACT";

    private TextView headerText;
    private WebView contractWebView;
    /**
     * Only showPackage sets this field, because onCreate works with a local variable of the same
     * name. Saving state and the Next button therefore rely on showPackage having run.
     */
    private CartPackage cartPackage;

    public static Intent createIntent(Context context, CartPackage cartPackage) {
        Intent intent = new Intent(context, ContractTermsConditionsActivity.class);
        intent.putExtra(BUNDLE_KEY_CART_CONTRACT, StringEncoder.encode(AuthUtils.serialize(cartPackage)));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract_terms_conditions);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        headerText = (TextView) findViewById(R.id.activity_contract_terms_header);
        contractWebView = (WebView) findViewById(R.id.activity_contract_terms_contract_text);
        findViewById(R.id.activity_contract_terms_button_next).setOnClickListener(this::onNextClicked);

        // Saved state is checked first, so after recreation the package stored by
        // onSaveInstanceState is used rather than the original intent extra.
        CartPackage cartPackage = null;
        if (savedInstanceState != null) {
            cartPackage = AuthUtils.deserialize(StringEncoder.decode(savedInstanceState.getString(BUNDLE_KEY_CART_CONTRACT)),
                CartPackage.class);
        } else if (getIntent().hasExtra(BUNDLE_KEY_CART_CONTRACT)) {
            cartPackage = AuthUtils.deserialize(StringEncoder.decode(getIntent().getStringExtra(BUNDLE_KEY_CART_CONTRACT)),
                CartPackage.class);
        }

        // A missing package, catalog package or contract template all end in this exception, since
        // showPackage dereferences each one.
        if (cartPackage == null || cartPackage.getCatalogPackage() == null
            || cartPackage.getCatalogPackage().getContractTemplate() == null) {
            throw new IllegalArgumentException("You must pass a valid cart package to the intent");
        }

        showPackage(cartPackage);
    }

    private void onNextClicked(View view) {
        openSignatureActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();

        contractWebView.onResume();
        contractWebView.resumeTimers();
    }

    @Override
    protected void onPause() {
        // pauseTimers pauses timers for every WebView in the process, not just this one. onResume
        // undoes it, and both are done before super.onPause runs.
        contractWebView.pauseTimers();

        contractWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity itself is torn down.
        contractWebView.destroy();
        super.onDestroy();
    }

    private void openSignatureActivity() {
        startActivity(ContractSignatureActivity.createIntent(this, cartPackage));
        // Finishing here means pressing back on the signature screen does not return to these
        // terms.
        finish();
    }

    public void showPackage(CartPackage cartPackage) {
        this.cartPackage = cartPackage;
        ContractItemMetadataTemplate contract = cartPackage.getCatalogPackage().getContractTemplate();
        headerText.setText(
            getString(R.string.contract_tos_header, cartPackage.getCatalogPackage().getName()));

        // Load the contract text as html.
        contractWebView.loadData(contract.getContractTextHtml(), "text/html", "UTF-8");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The package is encoded the same way as in createIntent so that onCreate can decode it
        // after the activity is recreated.
        outState.putString(BUNDLE_KEY_CART_CONTRACT, StringEncoder.encode(AuthUtils.serialize(cartPackage)));
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's Up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
