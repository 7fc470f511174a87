/*
 * Lets a signed-in client enter a new credit card and send it to the server. On load the form is
 * filled either from the session client or from a card saved across recreation. When filled from
 * the session client, the client is also fetched again so the card on file can be shown. The
 * expiry is picked in a date dialog and kept both as a Calendar and as month and year strings,
 * which are what the request carries. The fetch and update requests are held in fields so onPause
 * can cancel them, and each callback clears its field when it finishes.
 */
package com.weldaza.fma.views.schedule;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.weldaza.fma.data.api.request.ClientsRequest;
import com.weldaza.fma.data.api.requests.FmaRequest;
import com.weldaza.fma.data.api.requests.UpdateClientRequest;
import com.weldaza.fma.errors.ErrorMessage;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.util.ButtonStyler;
import com.weldaza.fma.util.DialogUtil;
import com.weldaza.fma.util.ViewUtils;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.dialogs.CheckoutDialogFragment;
import com.weldaza.hardcorepilates.R;
import com.galrelor.android.api.sales.utils.CreditCardValidator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UpdateCreditCardFragment extends SessionGatedFragment {
    private static final String KEY_UPDATED_CC = "SAVED_UPDATED_CC";

    /**
     * Default locale, so the field text follows the device; the request strings are built
     * separately with Locale.US.
     */
    private final SimpleDateFormat expirationFormat = new SimpleDateFormat("MM/yyyy", Locale.getDefault());
    private FmaRequest<?> pendingRequest;
    private EditText cardNumber;
    private EditText cardHolderName;
    private EditText expirationDate;
    private EditText billingAddress;
    private TextView storedCardInfo;
    private EditText city;
    private EditText postalCode;
    private String expMonth;
    private String expYear;
    private Calendar expiration;
    private ClientsRequest fetchClientRequest;
    private UpdateClientRequest updateClientRequest;

    /**
     * Kept in a field so the same listener can be handed to a picker dialog recreated after a
     * configuration change.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = (view, year, month, day) -> onDateSelected(view, year, month, day);

    private void onDateSelected(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The picker's month is zero-based, as setExpirationDate expects.
        setExpirationDate(dayOfMonth, monthOfYear, year);
    }

    private ClientCreditCard savedCard;

    /**
     * Builds the first of the month, then moves to that month's last day, e.g. month 1 (February)
     * of 2024 gives 29 February 2024.
     */
    private static Calendar lastDayOfMonth(int month, int year) {
        Calendar calendar = new GregorianCalendar(year, month, 1);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only restored here; loadContent then uses it instead of the session client and skips the
        // refetch.
        if (savedInstanceState != null) {
            savedCard = savedInstanceState.getParcelable(KEY_UPDATED_CC);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_update_cc, container, false);

        storedCardInfo = (TextView) view.findViewById(R.id.stored_cc_info);
        Button updateButton = (Button) view.findViewById(R.id.update);

        cardNumber = (EditText) view.findViewById(R.id.card_number);
        cardHolderName = (EditText) view.findViewById(R.id.cardholder_name);
        expirationDate = (EditText) view.findViewById(R.id.expiration_date);
        billingAddress = (EditText) view.findViewById(R.id.billing_address);
        city = (EditText) view.findViewById(R.id.city);
        postalCode = (EditText) view.findViewById(R.id.postal_code);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            storedCardInfo.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        }

        ViewUtils.addCardNumberFormatter(cardNumber);
        // Card digits stay left-to-right even in right-to-left layouts.
        ViewCompat.setLayoutDirection(cardNumber, View.LAYOUT_DIRECTION_LTR);

        // Not focusable, so a tap runs the click listener and opens the picker instead of a
        // keyboard.
        expirationDate.setFocusable(false);

        updateButton.setOnClickListener(this::onUpdateClicked);
        expirationDate.setOnClickListener(this::onExpirationClicked);

        ButtonStyler.applyColor(updateButton, ContextCompat.getColor(getContext(), R.color.successAction));

        // Re-attach the date listener to a dialog fragment that was recreated
        DialogFragment dialogFragment = getDialogHelper().getActiveDialog();
        // Only a CheckoutDialogFragment gets the listener back; other active dialogs are left as
        // they are.
        if (dialogFragment != null) {
            if (dialogFragment instanceof CheckoutDialogFragment) {
                ((CheckoutDialogFragment) dialogFragment).setOnDateSetListener(dateSetListener);
            }
        }

        return view;
    }

    private void onUpdateClicked(View view) {
        validateAndSave();
    }

    private void onExpirationClicked(View view) {
        // With no expiry yet, the picker opens on today.
        if (expiration == null)
            expiration = Calendar.getInstance();

        getDialogHelper().showDatePicker(R.string.checkout_hint_cc_expiration,
                expiration, this.dateSetListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Expiry strings are still null if no date was ever accepted; populateFields copes with
        // that through its parse fallback.
        savedCard = buildCardFromForm();
        outState.putParcelable(KEY_UPDATED_CC, savedCard);
    }

    private void populateFields(ClientCreditCard clientCard) {
        cardHolderName.setText(clientCard.getCardHolder());
        billingAddress.setText(clientCard.getAddress());
        city.setText(clientCard.getCity());
        postalCode.setText(clientCard.getPostalCode());

        // Whatever getLastFour holds is placed in the number field.
        cardNumber.setText(clientCard.getLastFour());
        int expiryMonth;
        int expiryYear;

        try {
            // Stored months are one-based, Calendar months zero-based: "03" becomes 2 (March).
            expiryMonth = Integer.parseInt(clientCard.getExpMonth()) - 1;
            expiryYear = Integer.parseInt(clientCard.getExpYear());
        } catch (NumberFormatException e) {
            // Unparseable stored expiry: fall back to next month
            Calendar now = Calendar.getInstance();
            // Calendar.DECEMBER is 11, so in December this gives 12, which rolls to January of
            // next year. This path is also taken when the expiry strings are null, as in cards
            // built by cardFromClient.
            expiryMonth = now.get(Calendar.MONTH) + 1;
            expiryYear = now.get(Calendar.YEAR);
            if (expiryMonth > Calendar.DECEMBER) {
                expiryMonth = Calendar.JANUARY;
                expiryYear += 1;
            }
        }

        // Goes through the same check as a picked date, so a stored expiry before this month shows
        // the invalid-date alert.
        setExpirationDate(1, expiryMonth, expiryYear);
    }

    private void populateFromClient() {
        populateFields(cardFromClient(getApp().getSession().getClient()));
    }

    @Override
    public void loadContent() {
        // Null savedCard means a fresh start: prefill from the session, then refresh from the
        // server. Otherwise the restored form is shown with the session's stored card.
        if (savedCard == null) {
            populateFromClient();
            fetchClient();
        } else {
            Client client = getApp().getSession().getClient();
            populateFields(savedCard);
            showStoredCard(client.getClientCreditCard());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels in-flight requests so their callbacks do not run against a paused fragment; each
        // field is nulled so a later call starts fresh.
        if(fetchClientRequest != null) {
            fetchClientRequest.cancel();
            fetchClientRequest = null;
        }
        if (this.pendingRequest != null) {
            this.pendingRequest.cancel();
            this.pendingRequest = null;
        }
        if (updateClientRequest != null) {
            updateClientRequest.cancel();
            updateClientRequest = null;
        }
        getDialogHelper().hideProgress();
    }

    /**
     * dayOfMonth is not used; the expiry always lands on the last day of the given month.
     */
    private void setExpirationDate(int dayOfMonth, int monthOfYear, int year) {
        this.expiration = lastDayOfMonth(monthOfYear, year);
        Calendar today = Calendar.getInstance();

        // A refused date leaves the field text, expMonth and expYear as they were. Only the
        // expiration Calendar moves. A card is good to the end of its month, so the month picked
        // is refused only when it is before this one.
        if (expiration.before(lastDayOfMonth(today.get(Calendar.MONTH), today.get(Calendar.YEAR)))) {
            // expiration has still moved, so the next picker opens on the refused month.
            getDialogHelper().showAlert(android.R.string.dialog_alert_title, R.string.dialog_expiration_date_invalid);
        } else {
            this.expirationDate.setText(this.expirationFormat.format(expiration.getTime()));
            // e.g. monthOfYear 2 gives "03"; Locale.US keeps ASCII digits.
            this.expMonth = String.format(Locale.US, "%02d", monthOfYear + 1);
            this.expYear = Integer.toString(year);
        }
    }

    protected void validateAndSave() {
        hideKeyboard();

        StringBuilder errors = new StringBuilder();

        // Spaces from the number formatter are removed before checking. An empty number and an
        // invalid number give different messages, and only one of them is added.
        if (cardNumber.getText().toString().replace(" ", "").length() == 0) {
            if (errors.length() > 0)
                errors.append("\n");
            errors.append(getString(R.string.profile_update_cc_card_error));
        } else if (!CreditCardValidator.isValidNumber(cardNumber.getText().toString().replace(" ", ""))) {
            if (errors.length() > 0)
                errors.append("\n");
            errors.append(getString(R.string.checkout_cc_number_invalid));
        }

        // Empty means no date has been accepted yet.
        if (expirationDate.getText().toString().trim().length() == 0) {
            if (errors.length() > 0)
                errors.append("\n");
            errors.append(getString(R.string.dialog_expiration_date_invalid));
        }

        // All collected messages are shown at once, one per line, and nothing is sent.
        if (errors.length() > 0) {
            getDialogHelper().showError(new ErrorMessage(errors.toString()));
            return;
        }

        submitUpdate();
    }

    private void fetchClient() {
        // A second fetch replaces the first, so only the latest response updates the screen.
        if (fetchClientRequest != null)
            fetchClientRequest.cancel();

        fetchClientRequest = new ClientsRequest(this::onClientError, this::onClientFetched, true, false);
        getDialogHelper().showProgress(R.string.checkout_retrieving_user_info);
        fetchClientRequest.execute();
    }

    private void onClientError(VolleyError error) {
        // On failure the stored-card line falls back to the no-card text.
        showStoredCard(null);
        fetchClientRequest = null;
        getDialogHelper().hideProgress();
        getDialogHelper().showError(error);
    }

    private void onClientFetched(GetClientsResponse response) {
        getDialogHelper().hideProgress();
        fetchClientRequest = null;
        ClientCreditCard card = null;
        // Only a successful response replaces the session client, which later prefills use.
        if (response.isSuccess()) {
            getApp().getSession().setClient(response.getClient());
            card = response.getClient().getClientCreditCard();
        }
        showStoredCard(card);
    }

    protected void showStoredCard(ClientCreditCard card) {
        // Cards with missing details show the no-card text instead of a partial summary.
        if (card != null && card.hasValidFields()) {
            String cardInfo = getString(R.string.stored_cc_info_name_on_card, card.getCardHolder()) + "\n" + getString(R.string.stored_cc_info,
                    card.getCardType(), card.getLastFour(), card.getExpMonth(), card.getExpYear());

            this.storedCardInfo.setText(cardInfo);
            ViewUtils.setDrawable(this.storedCardInfo, CreditCardValidator.iconForCardType(card.getCardType()),Gravity.END);
        } else {
            this.storedCardInfo.setText(R.string.profile_update_cc_no_card);
        }
    }

    /**
     * Builds a prefill card from the client's name and address; type, number and expiry are left
     * null so populateFields falls back to next month.
     */
    private ClientCreditCard cardFromClient(Client client) {
        ClientCreditCard card = new ClientCreditCard();
        card.setCardHolder(String.format("%1$s %2$s", client.getFirstName(), client.getLastName()));
        card.setAddress(client.getAddressLine1());
        card.setCity(client.getCity());
        card.setPostalCode(client.getPostalCode());
        card.setCardType(null);
        card.setLastFour(null);
        card.setExpMonth(null);
        card.setExpYear(null);
        return card;
    }

    private ClientCreditCard buildCardFromForm() {
        ClientCreditCard card = new ClientCreditCard();
        card.setExpMonth(expMonth);
        card.setExpYear(expYear);
        // The field is named last four but gets every digit typed, spaces removed.
        card.setLastFour(cardNumber.getText().toString().replace(" ", ""));
        card.setCardHolder(cardHolderName.getText().toString());
        card.setAddress(billingAddress.getText().toString());
        card.setCity(city.getText().toString());
        card.setPostalCode(postalCode.getText().toString());
        return card;
    }

    public void submitUpdate() {
        getDialogHelper().showProgress();

        if (this.updateClientRequest != null)
            this.updateClientRequest.cancel();

        // The client sent carries only the session id and the form's card.
        Client client = new Client();
        client.setId(getApp().getSession().getClient().getId());
        client.setClientCreditCard(buildCardFromForm());

        Map<String, String> params = new HashMap<>();
        // The only extra parameter, a key with an empty value.
        params.put("ClientCreditCard", "");

        this.updateClientRequest = new UpdateClientRequest(client, params, this::onUpdateError, this::onUpdateResponse);
        this.updateClientRequest.execute();
    }

    private void onUpdateError(VolleyError error) {
        this.updateClientRequest = null;
        getDialogHelper().hideProgress();
        getDialogHelper().showError(error);
    }

    private void onUpdateResponse(AddOrUpdateClientResponse response) {
        getDialogHelper().hideProgress();

        if (response.isSuccess()) {
            // The same tag is given to the factory and to show; dismissing the dialog runs
            // onSuccessDialogDismissed.
            DialogUtil.createSuccessDialog(getActivity().getSupportFragmentManager(), "SUCCESS_DIALOG_TAG", this::onSuccessDialogDismissed).show(getActivity().getSupportFragmentManager(), "SUCCESS_DIALOG_TAG");
        } else {
            // Starts from the response's own message and switches to the missing-fields text when
            // the first server message mentions "required".
            String errorMsg = getString(response.getHumanizedMessageResource());
            String msg = response.getClient().getMessages().get(0);
            if (!TextUtils.isEmpty(msg) && msg.contains("required")) {
                errorMsg = getString(R.string.profile_missing_required_fields);
            }

            ErrorMessage error = new ErrorMessage(getString(R.string.profile_updatemyinfo_error_updating, errorMsg));
            this.getDialogHelper().showError(error);
        }

        // Cleared for both outcomes, so onPause has nothing left to cancel.
        this.updateClientRequest = null;
    }

    private void onSuccessDialogDismissed(DialogInterface dialog) {
        // The form is refilled from the session client, replacing what was typed.
        populateFromClient();
        ((MainNavigationActivity) getActivity()).setResultCode(4095);
    }
}
