/*
 * Base screen for signature capture. It sets up a toolbar with an Up button, a header, the session
 * user's name, today's date, a sign-here hint, a clear button and a SignatureView. The submit menu
 * item is hidden until drawing starts and hidden again when the signature is cleared. Subclasses
 * set the header and reach the views and the submit item through getters. Up returns
 * RESULT_CANCELED and closes the screen.
 */
package com.weldaza.fma.views;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldaza.hardcorepilates.R;
import com.galrelor.android.views.SignatureView;
import com.galrelor.data.session.SessionManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class is a base activity class used to display signature view
 */
public abstract class SignatureEntryActivity extends FMAActionBarActivity {

    private View clearButton;
    private View signHereHint;
    private SignatureView signatureView;
    private TextView headerText, userNameText, dateText;
    private RelativeLayout parentLayout;
    /**
     * Set only in onCreateOptionsMenu, so it is null until the menu is built. The clear and
     * drawing-started callbacks use it without a null check.
     */
    private MenuItem submitItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_entry);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        signHereHint = findViewById(R.id.signature_view_sign_here_hint);
        headerText = (TextView) findViewById(R.id.signature_view_header_text);
        userNameText = (TextView) findViewById(R.id.signature_view_user_name);
        userNameText.setText(SessionManager.getUser().getFullName());
        dateText = (TextView) findViewById(R.id.signature_view_date);
        // The date uses the device locale's medium format and is set once when the screen is
        // created.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        dateText.setText(dateFormat.format(new Date()));
        clearButton = findViewById(R.id.signature_view_clear_button);
        signatureView = (SignatureView) findViewById(R.id.signature_view_signature);
        parentLayout = (RelativeLayout) findViewById(R.id.signature_parent);

        clearButton.setOnClickListener(this::onClearClicked);
        signatureView.setSignatureStartedCallback(this::onSignatureStarted);
    }

    private void onClearClicked(View view) {
        signatureView.clearSignature();
        signHereHint.setVisibility(View.VISIBLE);
        // Clearing also hides submit, so an empty signature cannot be sent.
        submitItem.setVisible(false);
    }

    private void onSignatureStarted(MotionEvent event) {
        signHereHint.setVisibility(View.GONE);
        submitItem.setVisible(true);
    }

    public void setHeaderText(String headerText) {
        this.headerText.setText(headerText);
    }

    public RelativeLayout getParentLayout() {
        return parentLayout;
    }

    public SignatureView getSignatureView() {
        return signatureView;
    }

    public MenuItem getSubmitItem() {
        return submitItem;
    }

    public View getSignHereHint() {
        return signHereHint;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.one_action_menu, menu);
        submitItem = menu.findItem(R.id.menu_item);
        submitItem.setTitle(getResources().getString(R.string.submit));
        // The item is shown when a signature is already drawn at the time the menu is built.
        // Otherwise onSignatureStarted reveals it later.
        submitItem.setVisible(signatureView != null && signatureView.hasSignature());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            // Leaving through Up reports RESULT_CANCELED to the caller.
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
