/*
 * Runs a two-step Android screen that collects a payment card. The first step takes the cardholder
 * name, card number and expiry date. The second takes the billing country, state, street, city and
 * postal code. Both forms are inflated once and swapped inside one container. The flag
 * showingBillingInfo records which form is showing and also sets the action title that routes the
 * toolbar button. Typed values are copied into String fields for saved state and written back into
 * the views during setup. A presenter kept across recreation loads countries when none are cached.
 * On save, the card goes either straight to the sales API or into the client record, after which
 * the matching payment method is looked up; the result is returned to the caller and the screen
 * finishes.
 */
package com.weldaza.fma.views;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.api.requests.UpdateClientRequest;
import com.weldaza.fma.domain.view.PosCheckoutPresenter;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.util.DialogUtil;
import com.weldaza.fma.util.DrawableTinter;
import com.weldaza.fma.util.KeyboardUtils;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.ViewUtils;
import com.weldaza.hardcorepilates.R;
import com.galrelor.common.util.CollectionHelper;
import com.galrelor.android.api.sales.SalesApi;
import com.galrelor.android.api.sales.utils.CreditCardValidator;
import com.galrelor.android.api.sales.model.payments.Address;
import com.galrelor.android.api.sales.model.payments.BillingInfo;
import com.galrelor.android.api.sales.model.payments.PaymentConfiguration;
import com.galrelor.android.api.sales.model.payments.PaymentMethod;
import com.galrelor.android.api.sales.model.pos.ConnectCreditCardPaymentAddRequest;
import com.galrelor.android.util.AuthUtils;
import com.galrelor.android.views.dialogs.message.MessageDialog;
import com.galrelor.data.api.request.ClientDataService;
import com.galrelor.data.session.SessionManager;
import com.galrelor.domain.User;
import com.galrelor.domain.WorldRegionCountry;
import com.galrelor.domain.WorldRegionProvince;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the presenter's country callbacks so the country spinner can be filled once a country
 * list arrives, for the case where none were cached.
 */
public class AddPaymentCardActivity extends FMAActionBarActivity implements PosCheckoutPresenter.CountryListener {
    /**
     * Every saved-state key starts with the class's canonical name, which keeps these entries
     * distinct from other keys written into the same Bundle.
     */
    private static final String keyPrefix = AddPaymentCardActivity.class.getCanonicalName();
    private static final String keyFullName = keyPrefix + ".SIS_FULL_NAME";
    private static final String keyCreditCard = keyPrefix + ".SIS_CREDIT_CARD";
    private static final String keyExpirationDate = keyPrefix + ".SIS_EXPIRATION_DATE";
    private static final String keyStoreCardChecked = keyPrefix + ".SIS_STORE_CARD_CHECKED";
    private static final String keyCountry = keyPrefix + ".SIS_COUNTRY";
    private static final String keyAddress = keyPrefix + ".SIS_ADDRESS";
    private static final String keyCity = keyPrefix + ".SIS_CITY";
    private static final String keyState = keyPrefix + ".SIS_STATE";
    private static final String keyZip = keyPrefix + ".SIS_ZIP";
    private static final String keyInBillingInfo = keyPrefix + ".SIS_IN_BILLING_INFO";
    
    /**
     * Writes the month without padding, a slash and a four-digit year. saveCard splits the expiry
     * text on the slash and expects exactly this shape.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("M/yyyy", Locale.US);
    
    /**
     * When true, the store-card checkbox is shown and an unchecked box marks the card for
     * temporary storage; when false, the info disclaimer is shown instead.
     */
    private boolean isCheckout;
    /**
     * When true, saveCard sends the card through a client update followed by a payment-method
     * lookup instead of adding it directly through SalesApi.
     */
    private boolean uploadToSubscriber;
    /**
     * Null means no card type is rejected; otherwise the detected type name must match one entry,
     * ignoring case.
     */
    private String[] acceptedCards;
    
    private int studioId;
    /**
     * mainView holds at most one of the other two forms at a time; showCardView and
     * showBillingInfoView clear it before adding theirs.
     */
    private ViewGroup mainView, addCardView, billingInfoView;

    private EditText fullNameEditText;
    private TextInputLayout fullNameLayout;
    /**
     * These String fields only hold values between captureInputs or restoreInputs and the setup
     * code that puts them back into the views; live input is read from the views.
     */
    private String fullName;
    
    private CheckBox storeCardCheckBox;
    /**
     * Starts true, but setUpCardForm only checks the box when isCheckout is also true.
     */
    private boolean storeCardChecked = true;

    private EditText creditCardEditText;
    private TextInputLayout creditCardLayout;
    private String creditCardNumber;

    private EditText expirationEditText;
    private TextInputLayout expirationLayout;
    private String expirationDate;

    private Spinner countrySpinner;
    private List<WorldRegionCountry> countries;
    private ArrayAdapter<String> countryAdapter;
    /**
     * Spinner position including the placeholder row at 0; null means no position was restored and
     * the default country is used.
     */
    private Integer countryPosition;
    private String countryCode;
    
    /**
     * Entry i is shown at state spinner position i + 1, because position 0 is the placeholder row.
     */
    private List<WorldRegionProvince> provinces;
    private ArrayAdapter<String> provinceAdapter;
    /**
     * Null when the chosen country has no provinces, an empty string when provinces are loaded but
     * none is picked, otherwise the picked province's code.
     */
    private String stateCode;

    private TextInputLayout addressLayout, cityLayout, zipLayout;
    private EditText addressEditText, zipEditText;
    private EditText cityEditText;
    
    private String address, city, zip;
    private Spinner stateSpinner;

    private TextView saveButton;
    
    private boolean showingBillingInfo = false;

    private Drawable errorIcon;

    private MenuItem nextMenuItem;
    private User user;
    private DialogHelper dialogHelper;
    private LayoutInflater inflater;
    private PosCheckoutPresenter presenter;
    
    /**
     * The client update in flight, if any. It is cancelled when a new one starts and cleared once
     * a response or error arrives.
     */
    private UpdateClientRequest pendingRequest;
    
    /**
     * When the configuration or its card rules are missing, acceptedCards is null and every card
     * type is allowed. UPLOAD_TO_SUBSCRIBER is only written when a configuration exists; it is
     * true when the configuration lists at least one payment method, and onCreate reads a missing
     * extra as false.
     */
    public static Intent createIntent(Context context, PaymentConfiguration paymentConfiguration, boolean isCheckout) {
        String[] acceptedCards = paymentConfiguration != null && paymentConfiguration.getCreditCardRules() != null
                ? paymentConfiguration.getCreditCardRules().getCreditCardTypesAccepted()
                : null;

        Intent intent = new Intent(context, AddPaymentCardActivity.class)
                .putExtra(IS_CHECKOUT, isCheckout)
                .putExtra(ACCEPTED_CARDS, acceptedCards);

        if (paymentConfiguration != null) {
            intent.putExtra(UPLOAD_TO_SUBSCRIBER, !CollectionHelper.isNullOrEmpty(paymentConfiguration.getPaymentMethods()));
        }
        
        return intent;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the setup calls below, because those write the restored strings into the
        // views and read countryPosition and statePosition.
        restoreInputs(savedInstanceState);

        // Reuse the presenter retained across configuration changes, or create a new one.
        presenter = (PosCheckoutPresenter) getLastCustomNonConfigurationInstance();
        if(presenter == null) presenter = new PosCheckoutPresenter();

        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(R.layout.activity_add_payment_card);

        mainView = (ViewGroup) findViewById(R.id.main_view);
        mainView.setLayoutTransition(new LayoutTransition());

        // TextView.setError with a drawable draws it using its current bounds, so the bounds are
        // set once here to the icon's intrinsic size for every error shown later.
        errorIcon = ContextCompat.getDrawable(this, R.drawable.hazard);
        errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());

        user = SessionManager.getUser();
        studioId = Application.getInstance().getSession().getSelectedSite().getSiteId();

        // On recreation, the value restored from the Bundle is only the default; the intent extra,
        // which is still present, takes precedence.
        isCheckout = getIntent().getBooleanExtra(IS_CHECKOUT, isCheckout);

        uploadToSubscriber = getIntent().getBooleanExtra(UPLOAD_TO_SUBSCRIBER, false);

        // createIntent always writes this extra, so a null array from it replaces any restored
        // value.
        if (getIntent().hasExtra(ACCEPTED_CARDS)) {
            acceptedCards = getIntent().getStringArrayExtra(ACCEPTED_CARDS);
        }
        // setUpCardForm attaches the card form to mainView right away, while setUpBillingInfo only
        // inflates its form; the branch below then chooses which one stays visible.
        setUpToolbar();

        setUpCardForm();

        setUpBillingInfo();
        
        // A restored showingBillingInfo reopens the billing step; this also swaps out the card
        // form that setUpCardForm just added.
        if (showingBillingInfo) {
            showBillingInfoView();
        } else {
            showCardView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is attached while resumed and detached in onStop, so the retained presenter
        // delivers country results only to an instance that has reached onResume.
        presenter.setCountryListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.setCountryListener(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.one_action_menu, menu);
        nextMenuItem = menu.findItem(R.id.menu_item);
        // A recreated screen may already show the billing form, whose action is Save.
        nextMenuItem.setTitle(showingBillingInfo ? R.string.save_button_text : R.string.next);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is kept for any other item, and Up is treated as a back press.
        boolean retValue = super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                retValue = true;
                break;
            case R.id.menu_item:
                // The action is chosen by comparing the item's title with the resource strings
                // that showCardView and showBillingInfoView set. Next validates the card step;
                // Save first validates the billing step.
                if (nextMenuItem.getTitle().equals(getResources().getString(R.string.next))) {
                    submitCard();
                } else if (nextMenuItem.getTitle().equals(getResources().getString(R.string.save_button_text)) && validateBillingForm()) {
                    saveCard();
                }
                break;
        }

        return retValue;
    }

    @Override
    public void onBackPressed() {
        // Back from the billing step returns to the card form without finishing. Back from the
        // card form closes the screen.
        KeyboardUtils.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        mainView.removeAllViews();
        if (showingBillingInfo) {
            showCardView();
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        // Hides the keyboard from whichever view holds focus, so it does not stay up after the
        // screen closes.
        KeyboardUtils.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        super.finish();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Keep the state objects around for future requests.
        return presenter;
    }

    // ------------------------------------------------------------------------------
    // region Save State
    // ------------------------------------------------------------------------------

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // captureInputs runs first because the String fields can be stale while the views hold the
        // current text and selections.
        super.onSaveInstanceState(outState);

        captureInputs();

        outState.putString(keyFullName, fullName);
        outState.putString(keyCreditCard, creditCardNumber);
        outState.putString(keyExpirationDate, expirationDate);
        outState.putBoolean(keyStoreCardChecked, storeCardChecked);

        // The spinner positions are only written when known, so restoreInputs can use containsKey
        // and leave them null otherwise.
        if (countryPosition != null) {
            outState.putInt(keyCountry, countryPosition);
        }
        outState.putString(keyAddress, address);
        outState.putString(keyCity, city);
        outState.putString(keyZip, zip);

        if (statePosition != null) {
            outState.putInt(keyState, statePosition);
        }
        outState.putBoolean(keyInBillingInfo, showingBillingInfo);

        // The launch options are saved too. onCreate still gives the intent extras precedence for
        // isCheckout and uploadToSubscriber when they are present.
        outState.putBoolean(IS_CHECKOUT, isCheckout);
        outState.putBoolean(UPLOAD_TO_SUBSCRIBER, uploadToSubscriber);
        outState.putStringArray(ACCEPTED_CARDS, acceptedCards);
    }

    /**
     * Each view is checked for null, so this is safe to call before setup has found the views;
     * fields whose view is missing keep their previous value.
     */
    private void captureInputs() {
        if (fullNameEditText != null) {
            fullName = fullNameEditText.getText().toString();
        }

        if (creditCardEditText != null) {
            creditCardNumber = creditCardEditText.getText().toString();
        }

        if (expirationEditText != null) {
            expirationDate = expirationEditText.getText().toString();
        }

        if (storeCardCheckBox != null) {
            storeCardChecked = storeCardCheckBox.isChecked();
        }

        if (countrySpinner != null) {
            countryPosition = countrySpinner.getSelectedItemPosition();
        }

        if (addressEditText != null) {
            address = addressEditText.getText().toString();
        }

        if (cityEditText != null) {
            city = cityEditText.getText().toString();
        }

        if (zipEditText != null) {
            zip = zipEditText.getText().toString();
        }

        if (stateSpinner != null) {
            statePosition = stateSpinner.getSelectedItemPosition();
        }
    }

    /**
     * Does nothing on first launch, leaving the field defaults in place, such as storeCardChecked
     * being true.
     */
    private void restoreInputs(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        fullName = savedInstanceState.getString(keyFullName);
        creditCardNumber = savedInstanceState.getString(keyCreditCard);
        expirationDate = savedInstanceState.getString(keyExpirationDate);
        storeCardChecked = savedInstanceState.getBoolean(keyStoreCardChecked);

        if (savedInstanceState.containsKey(keyCountry)) {
            countryPosition = savedInstanceState.getInt(keyCountry);
        }
        address = savedInstanceState.getString(keyAddress);
        city = savedInstanceState.getString(keyCity);
        zip = savedInstanceState.getString(keyZip);

        if (savedInstanceState.containsKey(keyState)) {
            statePosition = savedInstanceState.getInt(keyState);
        }

        // Missing flags fall back to false, and a missing card list to null, which allows every
        // card type.
        isCheckout = savedInstanceState.getBoolean(IS_CHECKOUT, false);
        uploadToSubscriber = savedInstanceState.getBoolean(UPLOAD_TO_SUBSCRIBER, false);
        acceptedCards = savedInstanceState.getStringArray(ACCEPTED_CARDS);

        showingBillingInfo = savedInstanceState.getBoolean(keyInBillingInfo);
    }

    // ------------------------------------------------------------------------------
    // endregion
    // ------------------------------------------------------------------------------

    private void setUpToolbar() {
        // The Up arrow and title are only set when an action bar exists after the toolbar is
        // installed.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (getSupportActionBar() == null) return;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.please_add_payment_method));
    }
    
    private void setUpCardForm() {
        // The form is inflated against mainView for layout parameters but attached by hand. The
        // activity-wide findViewById calls below only work because the view is added first.
        addCardView = (ViewGroup) inflater.inflate(R.layout.add_payment_card_view, mainView, false);
        mainView.addView(addCardView);

        fullNameEditText = (EditText) findViewById(R.id.full_name_edit_text);
        fullNameLayout = (TextInputLayout) findViewById(R.id.full_name_layout);

        creditCardEditText = (EditText) findViewById(R.id.credit_card_edit_text);
        creditCardLayout = (TextInputLayout) findViewById(R.id.credit_card_layout);

        expirationEditText = (EditText) findViewById(R.id.add_card_expiration_et);
        expirationLayout = (TextInputLayout) findViewById(R.id.add_card_expiration_et_layout);

        storeCardCheckBox = (CheckBox) findViewById(R.id.store_card_checkbox);

        TextView addCardInfo = (TextView) findViewById(R.id.add_a_card_disclaimer);
        // Places a tinted info icon at the end of the disclaimer text.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(addCardInfo, null,
                null, DrawableTinter.tint(this, R.drawable.ic_mb_info_24dp_green, R.color.primaryAction), null);

        fullNameLayout.setErrorEnabled(true);
        fullNameLayout.setHint(getResources().getString(R.string.name_on_card));
        DialogUtil.resetErrorState(fullNameLayout, fullNameEditText);
        // The keyboard Next action moves focus from the name to the card number and clears any
        // error on the name.
        fullNameEditText.setOnEditorActionListener((v, actionId, event) -> {
            boolean retValue = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                fullNameEditText.clearFocus();
                creditCardEditText.requestFocus();
                DialogUtil.resetErrorState(fullNameLayout, fullNameEditText);
                retValue = true;
            }
            return retValue;
        });

        // Returning true consumes the touch, so this listener has to take focus and open the
        // keyboard itself.
        fullNameEditText.setOnTouchListener((v, event) -> {
            fullNameEditText.requestFocus();
            KeyboardUtils.showKeyboard(getBaseContext(), v);
            DialogUtil.resetErrorState(fullNameLayout, fullNameEditText);
            return true;
        });

        fullNameEditText.setText(fullName);



        creditCardLayout.setErrorEnabled(true);
        creditCardLayout.setHint(getResources().getString(R.string.card_number_hint));
        DialogUtil.resetErrorState(creditCardLayout, creditCardEditText);
        // Next on the card number closes the keyboard, clears the number's error and clicks the
        // expiry field, which leads to the date picker.
        creditCardEditText.setOnEditorActionListener((view, actionId, event) -> {
            boolean retValue = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                KeyboardUtils.hideKeyboard(getBaseContext(), view);
                creditCardEditText.clearFocus();
                creditCardEditText.getBackground().clearColorFilter();
                creditCardLayout.setError(null);
                expirationEditText.performClick();
                retValue = true;
            }
            return retValue;
        });

        creditCardEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                KeyboardUtils.showKeyboard(getBaseContext(), v);
                creditCardEditText.getBackground().clearColorFilter();
                creditCardLayout.setError(null);
            }
        });

        // The field text may hold spaces; getCardNumber removes them before validation, type
        // detection and submission.
        ViewUtils.addCardNumberFormatter(creditCardEditText);

        creditCardEditText.setText(creditCardNumber);

        expirationLayout.setErrorEnabled(true);
        expirationLayout.setHint(getResources().getString(R.string.exp_date_placeholder));
        DialogUtil.resetErrorState(expirationLayout, expirationEditText);
        // The expiry field is never typed into. Clicks and focus both lead to the date picker, and
        // the field stays disabled until the picker callback turns it back on after a date is
        // picked.
        expirationEditText.setOnClickListener((v) -> {
            expirationEditText.setEnabled(false);
            expirationEditText.clearFocus();
            expirationEditText.requestFocus();
        });
        expirationEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                expirationEditText.setEnabled(false);
                KeyboardUtils.hideKeyboard(getBaseContext(), v);
                
                DialogUtil.resetErrorState(expirationLayout, expirationEditText);

                expirationEditText.requestFocus();
                showExpirationPicker(R.string.expiration_date);
            }
        });

        expirationEditText.setText(expirationDate);

        findViewById(R.id.next_button).setOnClickListener((v) -> submitCard());

        // Set up store checkbox and info disclaimer.
        storeCardCheckBox.setVisibility(isCheckout ? View.VISIBLE : View.GONE);
        addCardInfo.setVisibility(isCheckout ? View.GONE : View.VISIBLE);

        // Checked only during checkout, and then to the restored or default choice; the hidden box
        // outside checkout stays unchecked.
        storeCardCheckBox.setChecked(isCheckout && storeCardChecked);
        addCardInfo.setOnClickListener(v -> DialogUtil.createInfoDialog(getSupportFragmentManager(), "AddACardInfoDialog").show(getSupportFragmentManager()));
    }

    /**
     * Stops with errors shown when the card form fails. Otherwise the card type is checked against
     * acceptedCards when that list exists, before the billing step opens.
     */
    private void submitCard() {
        KeyboardUtils.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        if (!validateCardForm()) {
            fullNameEditText.clearFocus();
            creditCardEditText.clearFocus();
            KeyboardUtils.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
            return;
        }

        if (acceptedCards != null) {
            checkAcceptedCards();
        } else {
            validateThenShowBilling();
        }
    }

    /**
     * Detects the type name from the space-free number and stops at the first accepted entry equal
     * to it, ignoring case. An empty accepted list matches nothing, so the rejection dialog is
     * shown.
     */
    private void checkAcceptedCards() {
        String cardNumber = getCardNumber();
        String cardType = CreditCardValidator.getCardTypeName(cardNumber, false);
        boolean cardIsAccepted = false;

        for (String acceptedCard : acceptedCards) {
            if (acceptedCard.equalsIgnoreCase(cardType)) {
                cardIsAccepted = true;
                break;
            }
        }

        if (cardIsAccepted) {
            validateThenShowBilling();
        } else {
            // The rejection message names the selected studio from the session contact title.
            String studioName = Application.getInstance().getSession().getGym().getContact().getTitle();
            MessageDialog retryDialog = new MessageDialog<>()
                .setMessageText(getString(R.string.pos_card_not_accepted_message, studioName))
                .setPositiveButtonText(R.string.button_continue)
                .setDismissible(true)
                .setDialogTag("CARD_NOT_ACCEPTED_DIALOG_TAG");

            // Continue clears the card number so a different card can be entered; the negative
            // action only dismisses.
            retryDialog.setPositiveListener((dialog, which) -> onCardNotAcceptedClear(dialog, which));
            retryDialog.setNegativeListener((dialog, which) -> dismissDialog(dialog, which));
            retryDialog.show(getSupportFragmentManager(), "CARD_NOT_ACCEPTED_DIALOG_TAG");
        }
    }

    private void onCardNotAcceptedClear(MessageDialog retryDialog, View view) {
        creditCardEditText.setText("");
        retryDialog.dismissAllowingStateLoss();
    }

    private static void dismissDialog(MessageDialog retryDialog, View view) {
        retryDialog.dismissAllowingStateLoss();
    }
    
    /**
     * The billing form is not attached yet, so its views are looked up through billingInfoView
     * rather than the activity. The state spinner is set up before the country spinner because
     * selecting a country calls loadProvinces, which needs provinceAdapter and stateSpinner.
     */
    private void setUpBillingInfo() {
        //Layout
        billingInfoView = (ViewGroup) inflater.inflate(R.layout.add_new_billing_info_view, mainView, false);
        countrySpinner = (Spinner) billingInfoView.findViewById(R.id.country_spinner);
        addressLayout = (TextInputLayout) billingInfoView.findViewById(R.id.address_view);
        addressEditText = (EditText) billingInfoView.findViewById(R.id.address_edit_text);

        cityLayout = (TextInputLayout) billingInfoView.findViewById(R.id.city_view);
        cityEditText = (EditText) billingInfoView.findViewById(R.id.city_edit_text);

        zipLayout = (TextInputLayout) billingInfoView.findViewById(R.id.zip_view);
        zipEditText = (EditText) billingInfoView.findViewById(R.id.zip_edit_text);
        stateSpinner = (Spinner) billingInfoView.findViewById(R.id.state_spinner);

        saveButton = (TextView) billingInfoView.findViewById(R.id.save_button);

        setUpStateSpinner();
        setUpCountrySpinner();
        setUpAddressField();
        setUpCityField();
        setUpZipField();

        // The Save button and the Save menu action both run validateBillingForm before saveCard.
        saveButton.setOnClickListener((v) -> {
            if (validateBillingForm()) {
                saveCard();
            }
        });
    }
    
    /**
     * Starts the state spinner with only its placeholder row; real rows come later from
     * loadProvinces and populateProvinces.
     */
    private void setUpStateSpinner() {
        final ArrayList<String> provinceItems = new ArrayList<>();
        provinces = new ArrayList<>();
        provinceItems.add(getResources().getString(R.string.stateprovince_placeholder));

        for (WorldRegionProvince province : provinces) {
            provinceItems.add(province.getName());
        }

        provinceAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_closed_light_black_thin, provinceItems) {
            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                // Row 0 is returned as an invisible zero-height view, so the placeholder shows in
                // the closed spinner but cannot be picked from the list.
                if (position == 0) {
                    return createEmptyDropDownView();
                }
                return createDropDownView(provinceItems.get(position));
            }
        };
        
        provinceAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_light_black_thin);
        
        stateSpinner.setAdapter(provinceAdapter);
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions are shifted by the placeholder; for example, position 3 maps to
                // provinces entry 2. A null view or the placeholder row leaves stateCode
                // unchanged.
                if (view != null && position != 0) {
                    stateCode = provinces.get(position - 1).getCode();
                    ((TextView) view).setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_1, null));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setUpCountrySpinner() {
        ArrayList<String> countryItems = new ArrayList<>();
        // With an empty cache, the presenter is asked to load countries and a single loading row
        // stands in until onCountriesReceived replaces the adapter contents.
        countries = ClientDataService.getInstance().getCachedCountries();
        if (countries.isEmpty()) {
            presenter.loadCountries();
            countryItems.add(getResources().getString(R.string.progress_dialog_loading_message));
        } else {
            countryItems.add(getResources().getString(R.string.country_placeholder));
            for (WorldRegionCountry worldRegionCountry : countries) {
                countryItems.add(worldRegionCountry.toString());
            }
        }

        countryAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_closed_light_black_thin, countryItems) {
            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                // Hides row 0 from the drop-down as the state spinner does, whether it is the
                // placeholder or the loading text.
                if (position == 0) {
                    return createEmptyDropDownView();
                }

                return createDropDownView(countryItems.get(position));
            }
        };

        countryAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_light_black_thin);

        countrySpinner.setAdapter(countryAdapter);

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (countryPosition != null && position != countryPosition) {
                    // Since they are choosing a new country, don't respect any Saved Instance State of the old country's state, if any.
                    statePosition = null;
                }
                // Picking a real country stores its code and starts loading its provinces;
                // countries entry position minus one matches the row because of the placeholder.
                if (view != null && position != 0) {
                    WorldRegionCountry country = countries.get(position - 1);
                    countryCode = country.getCode();
                    loadProvinces(country);
                    ((TextView) view).setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_1, null));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Uses the restored position when there is one; otherwise the service's default index plus
        // one for the placeholder, so index 0 selects row 1. Setting the selection fires
        // onItemSelected, which loads that country's provinces.
        int selectedIndex = countryPosition != null ? countryPosition : ClientDataService.getSelectedCountryPosition(countries) + 1;
        countrySpinner.setSelection(selectedIndex);
    }

    private void setUpAddressField() {
        addressLayout.setErrorEnabled(true);
        addressLayout.setHint(getResources().getString(R.string.address_placeholder));
        DialogUtil.resetErrorState(addressLayout, addressEditText);
        // Next on the street moves focus to the city and clears the street error.
        addressEditText.setOnEditorActionListener((v, actionId, event) -> {
            boolean retValue = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                addressEditText.clearFocus();
                cityEditText.requestFocus();
                DialogUtil.resetErrorState(addressLayout, addressEditText);
                retValue = true;
            }
            return retValue;
        });
        // Any focus change, gained or lost, clears the street field's error state.
        addressEditText.setOnFocusChangeListener((v, hasFocus) -> DialogUtil.resetErrorState(addressLayout, addressEditText));

        addressEditText.setText(address);
    }

    private void setUpCityField() {
        cityLayout.setErrorEnabled(true);
        cityLayout.setHint(getResources().getString(R.string.city_placeholder));
        DialogUtil.resetErrorState(cityLayout, cityEditText);
        cityEditText.setOnEditorActionListener((v, actionId, event) -> {
            boolean retValue = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                cityEditText.clearFocus();
                // Next on the city sends focus to the postal code's layout and clears the city
                // error.
                zipLayout.requestFocus();
                DialogUtil.resetErrorState(cityLayout, cityEditText);
                retValue = true;
            }
            return retValue;
        });
        cityEditText.setOnFocusChangeListener((v, hasFocus) -> DialogUtil.resetErrorState(cityLayout, cityEditText));

        cityEditText.setText(city);
    }

    private void setUpZipField() {
        zipLayout.setErrorEnabled(true);
        zipLayout.setHint(getResources().getString(R.string.zipcode_placeholder));
        DialogUtil.resetErrorState(zipLayout, zipEditText);
        zipEditText.setOnEditorActionListener((v, actionId, event) -> {
            boolean retValue = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                // Next on the postal code opens the state drop-down and hides the keyboard, since
                // the state is picked rather than typed.
                stateSpinner.performClick();
                KeyboardUtils.hideKeyboard(getBaseContext(), v);
                DialogUtil.resetErrorState(zipLayout, zipEditText);
                retValue = true;
            }
            return retValue;
        });
        zipEditText.setOnFocusChangeListener((v, hasFocus) -> DialogUtil.resetErrorState(zipLayout, zipEditText));

        zipEditText.setText(zip);
    }

    /**
     * Shows a single loading row and disables the spinner until the asynchronous province lookup
     * answers. No error listener is passed to the lookup.
     */
    private void loadProvinces(WorldRegionCountry country) {
        ArrayAdapter<String> provinceAdapter = this.provinceAdapter;
        provinceAdapter.clear();
        provinceAdapter.add(getString(R.string.progress_dialog_loading_message));
        provinceAdapter.notifyDataSetChanged();

        stateSpinner.setEnabled(false);

        ClientDataService.getInstance().getProvinces(country, 
            provinces -> populateProvinces(provinceAdapter, provinces), null);
    }

    /**
     * State spinner position restored from saved state. It is set to null when the user picks a
     * country other than the restored one, so populateProvinces falls back to the placeholder.
     */
    private Integer statePosition;

    /**
     * Rebuilds the state rows from a province lookup. With no provinces, the spinner stays
     * disabled, shows one message row, the postal code's keyboard action becomes Done, and
     * stateCode is cleared. Otherwise the list is copied, the keyboard action becomes Next, the
     * spinner is enabled, the placeholder comes first, and the restored or placeholder row is
     * selected.
     */
    private void populateProvinces(ArrayAdapter<String> provinceAdapter, List<WorldRegionProvince> provinces) {
        provinceAdapter.clear();

        if (provinces == null || provinces.size() == 0) {
            stateSpinner.setEnabled(false);

            zipEditText.setImeActionLabel(getResources().getString(R.string.done), EditorInfo.IME_ACTION_DONE);

            provinceAdapter.add(getResources().getString(R.string.no_provinces_message));
            // The country has no states, so none of an earlier country's is sent with it.
            stateCode = null;
        } else {
            this.provinces = new ArrayList<>();
            this.provinces.addAll(provinces);

            zipEditText.setImeActionLabel(getResources().getString(R.string.next), EditorInfo.IME_ACTION_NEXT);
            zipLayout.invalidate();
            stateSpinner.setEnabled(true);

            provinceAdapter.add(getResources().getString(R.string.stateprovince_placeholder));

            // An empty code marks provinces that are loaded but not picked, unlike the null used
            // for a country without provinces; the item listener overwrites it once a real row is
            // chosen.
            stateCode = "";

            for (WorldRegionProvince province : this.provinces) {
                provinceAdapter.add(province.getName());
            }

            // A restored position of 2, for example, selects the second province, since row 0 is
            // the placeholder.
            int selectedIndex = statePosition != null ? statePosition : 0;
            stateSpinner.setSelection(selectedIndex);
        }
        provinceAdapter.notifyDataSetChanged();
    }

    /**
     * A zero-height, gone view used for row 0 of both spinners' drop-downs.
     */
    private TextView createEmptyDropDownView() {
        TextView textView = new TextView(this);
        textView.setHeight(0);
        textView.setVisibility(View.GONE);

        return textView;
    }

    /**
     * Inflates a new row for every call instead of reusing convertView.
     */
    private TextView createDropDownView(String dropDownString) {
        LayoutInflater inflater = LayoutInflater.from(this);
        TextView textView = (TextView) inflater.inflate(R.layout.simple_spinner_dropdown_light_black_thin, null);
        textView.setText(dropDownString);

        return textView;
    }

    /**
     * Runs the card checks a second time, after the accepted-card check, and only opens the
     * billing step when they pass.
     */
    private void validateThenShowBilling() {
        fullNameEditText.clearFocus();
        creditCardEditText.clearFocus();
        KeyboardUtils.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());

        if (validateCardForm()) {
            showBillingInfoView();
        }
    }
    
    /**
     * The menu title change matters because onOptionsItemSelected decides between Next and Save by
     * this title; before the menu exists, onCreateOptionsMenu sets it from showingBillingInfo
     * instead.
     */
    private void showBillingInfoView() {
        KeyboardUtils.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        mainView.removeAllViews();
        mainView.addView(billingInfoView);

        showingBillingInfo = true;

        if (nextMenuItem != null) {
            nextMenuItem.setTitle(getResources().getString(R.string.save_button_text));
        }
    }

    /**
     * Restores the card form and the Next title, reversing showBillingInfoView.
     */
    private void showCardView() {
        KeyboardUtils.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        mainView.removeAllViews();
        mainView.addView(addCardView);

        showingBillingInfo = false;

        if (nextMenuItem != null) {
            nextMenuItem.setTitle(getResources().getString(R.string.next));
        }
    }

    /**
     * Builds the add-card request from the current views. The billing address is only filled while
     * the billing step is showing, and is otherwise left as a new empty Address. The request is
     * then sent either through the client update or straight to the sales API, and both paths
     * report to onAddCardSuccess or onAddCardError.
     */
    private void saveCard(){
        showLoading();

        String name = fullNameEditText.getText().toString();
        String number = getCardNumber();
        // Expects the picker's M/yyyy text, so the first piece is the month and the second the
        // year, for example "11" and a four-digit year.
        String[] pieces = expirationEditText.getText().toString().split("/"); // M/yyyy
        int expirationMonth = StringUtils.parseInt(pieces[0]);
        int expirationYear = StringUtils.parseInt(pieces[1]);
        // The last four characters of the space-free number, for example 1234 for a 16-digit
        // number ending in 1234.
        String lastFour = getCardNumber().substring(getCardNumber().length() - 4);
        String city = null, address = null, zip = null, country = null, state = null;

        Address billingAddress = new Address();
        if (showingBillingInfo) {
            address = addressEditText.getText().toString();
            city = cityEditText.getText().toString();
            zip = zipEditText.getText().toString();
            state = stateCode;
            country = countryCode;
            billingAddress.setStreet(address);
            billingAddress.setCity(city);
            billingAddress.setPostalCode(zip);
            billingAddress.setStateCode(state);
            billingAddress.setCountryCode(country);
        }

        BillingInfo billingInfo = new BillingInfo();
        billingInfo.setName(name);
        billingInfo.setAddress(billingAddress);

        String cardType = CreditCardValidator.getCardTypeName(number, false);
        boolean isExchangeCard = CreditCardValidator.getCardType(number, true) == 5;
        // if not storing card mark it as temp stored
        boolean isTemporarilyStore = isCheckout && !storeCardCheckBox.isChecked();

        ConnectCreditCardPaymentAddRequest addCardRequest = new ConnectCreditCardPaymentAddRequest(
                number, cardType, expirationMonth, expirationYear, billingInfo, isExchangeCard, isTemporarilyStore);
        Response.ErrorListener errorListener = e -> onAddCardError(addCardRequest, e);
        Response.Listener<PaymentMethod> listener = (response) -> onAddCardSuccess(lastFour, addCardRequest, response);

        if (uploadToSubscriber) {
            addCardToClient(addCardRequest, listener, errorListener);
        } else {
            SalesApi.addCreditCard(studioId, addCardRequest, listener, errorListener);
        }
    }

    /**
     * Hides progress, shows a generic toast and records the attempt with Error set to true. The
     * error object itself is not read.
     */
    private void onAddCardError(ConnectCreditCardPaymentAddRequest request, VolleyError e) {
        hideLoading();
        Toast.makeText(getApplicationContext(), getString(R.string.generic_error_message), Toast.LENGTH_SHORT).show();

        AnalyticsTracker.getInstance().trackEvent("(POS) | User added credit card", new Object[]{
                "Is during checkout", isCheckout,
                "Is temporary", request.isTemporarilyStore(),
                "Is exchange card", request.isExchangeCard(),
                "Card type", request.getCardType(),
                "Is subscriber upload", uploadToSubscriber,
                "Error", true
        });
    }

    /**
     * returnResult sets the result and finishes before the success event is recorded.
     */
    private void onAddCardSuccess(String lastFour, ConnectCreditCardPaymentAddRequest request, PaymentMethod response) {
        hideLoading();
        returnResult(lastFour, response);

        AnalyticsTracker.getInstance().trackEvent("(POS) | User added credit card", new Object[]{
                "Is during checkout", isCheckout,
                "Is temporary", request.isTemporarilyStore(),
                "Is exchange card", request.isExchangeCard(),
                "Card type", request.getCardType(),
                "Is subscriber upload", uploadToSubscriber,
                "Error", false
        });
    }

    /**
     * Copies the request into the client's card record. The month is zero-padded, so 3 becomes
     * "03", while the year is left unpadded. The last-four field receives the whole card number
     * from the request, and findMatchingMethod later takes its final four characters. State codes
     * are kept for US and CA addresses; any other country gets a fixed code instead.
     */
    private ClientCreditCard toClientCreditCard(ConnectCreditCardPaymentAddRequest request) {
        ClientCreditCard clientCreditCard = new ClientCreditCard();
        clientCreditCard.setExpMonth(String.format(Locale.US, "%02d", request.getExpirationMonth()));
        clientCreditCard.setExpYear(String.format(Locale.US, "%d", request.getExpirationYear()));
        clientCreditCard.setLastFour(request.getCardNumber());
        clientCreditCard.setCardHolder(request.getBillingInfo().getName());
        clientCreditCard.setAddress(TextUtils.join(",", request.getBillingInfo().getAddress().getStreet()));
        clientCreditCard.setCity(request.getBillingInfo().getAddress().getCity());
        String countryCode = request.getBillingInfo().getAddress().getCountryCode();
        String stateCode = request.getBillingInfo().getAddress().getStateCode();
        clientCreditCard.setState("US".equalsIgnoreCase(countryCode) || "CA".equalsIgnoreCase(countryCode)
                ? stateCode
                : "OU");
        clientCreditCard.setPostalCode(request.getBillingInfo().getAddress().getPostalCode());

        return clientCreditCard;
    }

    /**
     * Shows progress, cancels any client update still in flight, and sends a new one for the
     * session client carrying the card. The success path goes through onClientUpdateResponse; the
     * error path goes through onClientError.
     */
    public void addCardToClient(ConnectCreditCardPaymentAddRequest clientRequest,
                                final Response.Listener<PaymentMethod> successListener,
                                final Response.ErrorListener errorListener) {
        getDialogHelper().showProgress();

        if (pendingRequest != null) {
            pendingRequest.cancel();
        }

        Client client = new Client();
        client.setId(Application.getInstance().getSession().getClient().getId());
        ClientCreditCard clientCreditCard = toClientCreditCard(clientRequest);
        client.setClientCreditCard(clientCreditCard);

        Map<String, String> newClientInfoMap = new HashMap<>();
        newClientInfoMap.put("ClientCreditCard", "");

        pendingRequest = new UpdateClientRequest(
                client,
                newClientInfoMap,
                error -> onClientError(errorListener, error),
                response -> onClientUpdateResponse(clientCreditCard, successListener, errorListener, response));
        pendingRequest.execute();
    }

    /**
     * Clears the pending request and passes null on; onAddCardError does not read the error.
     */
    private void onClientError(Response.ErrorListener errorListener, VolleyError error) {
        pendingRequest = null;
        errorListener.onErrorResponse(null);
    }

    /**
     * When the update succeeds, the studio's payment methods are fetched so the newly stored card
     * can be found. When it fails, subscriber upload is turned off and saveCard runs again, which
     * rebuilds the request and sends it straight through SalesApi; the flag stays off for any
     * later save.
     */
    private void onClientUpdateResponse(ClientCreditCard card,
                                        Response.Listener listener,
                                        Response.ErrorListener errorListener,
                                        AddOrUpdateClientResponse response) {
        if (response.isSuccess()) {
            SalesApi.getPaymentMethods(studioId, cards -> findMatchingMethod(card, listener, errorListener, cards), errorListener);
        } else {
            uploadToSubscriber = false;
            saveCard();
        }
        pendingRequest = null;
    }

    /**
     * Reports the first method whose type is "CreditCard", whose last four match the card's final
     * four characters, and whose expiry matches. For example, a method with month 3 is formatted
     * to "03" to compare with the card's padded month. A null list, a value shorter than four
     * characters, or no match at all calls the error listener with null.
     */
    private static void findMatchingMethod(ClientCreditCard card,
                                           Response.Listener listener,
                                           Response.ErrorListener errorListener,
                                           PaymentMethod[] cards) {
        boolean match = false;

        if (cards != null) {
            String allNums = card.getLastFour();
            String lastFour = null;
            int len = allNums.length();
            if (len >= 4) {
                lastFour = allNums.substring(len - 4, len);
            }

            if (lastFour != null) {
                for (PaymentMethod method : cards) {
                    String expMonth = String.format(Locale.US, "%02d", method.getExpirationMonth());
                    if ("CreditCard".equals(method.getType())
                            && lastFour.equals(method.getCardLastFour())
                            && card.getExpMonth().equals(expMonth)
                            && card.getExpYear().equals(method.getExpirationYear())) {
                        listener.onResponse(method);
                        match = true;
                        break;
                    }

                }
            }
        }

        if (!match) {
            errorListener.onErrorResponse(null);
        }
    }

    /**
     * Returns the last four digits, whether the store box was checked and a changed-cards flag.
     * The serialized payment method is added to the same Intent object after setResult is called,
     * and then the screen finishes.
     */
    private void returnResult(String lastFour, PaymentMethod paymentMethod) {
        Intent intent = new Intent();
        intent.putExtra("SELECTED_PAYMENT_METHOD_LAST_FOUR", lastFour);
        intent.putExtra("IS_STORED", storeCardCheckBox.isChecked());
        intent.putExtra("CARDS_CHANGED", true);
        setResult(Activity.RESULT_OK, intent);
        intent.putExtra("ADD_CARD_EXTRA", AuthUtils.serialize(paymentMethod));
        finish();
    }
    
    /**
     * The picked date's time is cleared and the picker's month goes straight into Calendar.set,
     * which counts months from 0. Only month and year reach the field, through dateFormat. The
     * callback re-enables the field that the click or focus listener disabled.
     */
    private void showExpirationPicker(@StringRes int title) {
        getDialogHelper().showDatePicker(title, null, (view, year, monthOfYear, dayOfMonth) -> {
            Calendar cal = Calendar.getInstance();
            CalendarHelper.clearTime(cal);
            cal.set(year, monthOfYear, dayOfMonth);
            expirationEditText.setEnabled(true);
            expirationEditText.setText(dateFormat.format(cal.getTime()));
            DialogUtil.resetErrorState(expirationLayout, expirationEditText);
        });
    }

    /**
     * Created on first use and then reused, so the progress shown in addCardToClient and
     * setLoading goes through a single helper.
     */
    private DialogHelper getDialogHelper() {
        if (dialogHelper == null) {
            dialogHelper = new DialogHelper(this);
        }
        return dialogHelper;
    }

    /**
     * Runs every check without returning early, so each failing field shows its error at once. The
     * card number gets three checks: blank, unknown type code and a failed number check.
     */
    private boolean validateCardForm() {
        boolean valid = true;

        if (expirationEditText.getText().toString().trim().equals("")) {
            DialogUtil.showError(this, expirationLayout, expirationEditText, getString(R.string.error_expiration_required), errorIcon);
            valid = false;
        }

        if (creditCardEditText.getText().toString().trim().equals("")) {
            DialogUtil.showError(this, creditCardLayout, creditCardEditText, getString(R.string.error_field_required), errorIcon);
            valid = false;
        }

        if (CreditCardValidator.getCardType(getCardNumber(), true) == 0) {
            DialogUtil.showError(this, creditCardLayout, creditCardEditText, getString(R.string.invalid_card_number), errorIcon);
            valid = false;
        }

        if(!CreditCardValidator.isValidNumber(getCardNumber())){
            DialogUtil.showError(this, creditCardLayout, creditCardEditText, getString(R.string.invalid_card_number), errorIcon);
            valid = false;
        }

        if (fullNameEditText.getText().toString().trim().equals("")) {
            DialogUtil.showError(this, fullNameLayout, fullNameEditText, getString(R.string.please_enter_full_name), errorIcon);
            valid = false;
        }
        
        return valid;
    }

    /**
     * For example, "1234 5678" becomes "12345678"; only spaces are removed.
     */
    private String getCardNumber() {
        return creditCardEditText.getText().toString().replace(" ", "");
    }

    /**
     * Returns true without any checks when the card step is showing.
     */
    private boolean validateBillingForm() {
        boolean valid = true;

        if (showingBillingInfo) {
            if (zipEditText.getText().toString().trim().equals("")) {
                DialogUtil.showError(this, zipLayout, zipEditText, getResources().getString(R.string.error_field_required), errorIcon);
                valid = false;
            }

            if (cityEditText.getText().toString().trim().equals("")) {
                DialogUtil.showError(this, cityLayout, cityEditText, getResources().getString(R.string.error_field_required), errorIcon);
                valid = false;
            }

            if (addressEditText.getText().toString().trim().equals("")) {
                DialogUtil.showError(this, addressLayout, addressEditText, getResources().getString(R.string.error_field_required), errorIcon);
                valid = false;
            }

            // Position 0 is the placeholder, or for a country without provinces the only row,
            // which needs no choice; the error is shown on the selected row and only blocks saving
            // when that row exists.
            if (stateSpinner.getSelectedItemPosition() == 0
                    && !getString(R.string.no_provinces_message).equals(stateSpinner.getSelectedItem())) {
                // When the spinner has no selected view, no error is shown and saving is not
                // blocked.
                TextView stateTextView = (TextView) stateSpinner.getSelectedView();
                if (stateTextView != null) {
                    stateTextView.setError(getResources().getString(R.string.error_field_required), errorIcon);
                    valid = false;
                }
            }
        }

        return valid;
    }

    /**
     * Re-enables the billing Save button together with hiding progress; showLoading below does the
     * reverse.
     */
    private void hideLoading() {
        setLoading(false);
        saveButton.setEnabled(true);
    }

    private void showLoading() {
        setLoading(true);
        saveButton.setEnabled(false);
    }

    private void setLoading(boolean loading) {
        if (loading) {
            getDialogHelper().showProgress();
        } else {
            getDialogHelper().hideProgress();
        }
    }

    // CountryListener Impl

    @Override
    public void onCountryError(Exception e) {
        // Only a toast is shown; the country spinner keeps its loading row until a later
        // successful load.
        Toast.makeText(getApplicationContext(), getString(R.string.generic_error_message), Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the spinner rows with a placeholder and the received countries, and stores that
     * list so item positions map onto it. When the list is non-empty, the presenter's chosen index
     * plus one is selected; for example, index 4 selects row 5, which fires onItemSelected and
     * loads that country's provinces.
     */
    @Override
    public void onCountriesReceived(List<WorldRegionCountry> countries, int selectedCountryIndex) {
        final ArrayList<String> spinnerItems = new ArrayList<>();
        spinnerItems.add(getResources().getString(R.string.country_placeholder));

        this.countries = countries;
        for (WorldRegionCountry worldRegionCountry : countries) {
            spinnerItems.add(worldRegionCountry.toString());
        }
        countryAdapter.clear();
        countryAdapter.addAll(spinnerItems);
        countryAdapter.notifyDataSetChanged();

        if (this.countries != null && this.countries.size() > 0) {
            countrySpinner.setSelection(selectedCountryIndex + 1);
        }
    }

    /**
     * Keys shared by the intent extras written in createIntent and the Bundle entries written in
     * onSaveInstanceState, and read back in onCreate and restoreInputs.
     */
    private static final String IS_CHECKOUT = "IS_CHECKOUT";
    private static final String UPLOAD_TO_SUBSCRIBER = "UPLOAD_TO_SUBSCRIBER";
    private static final String ACCEPTED_CARDS = "ACCEPTED_CARDS";
}
