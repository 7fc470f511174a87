/*
 * Builds a dialog that lists the accepted card brands from a payment configuration. newInstance
 * copies the accepted type strings into the arguments, so they outlive recreation. onViewCreated
 * reads them back and inflates one row per type. Each row gets a name from getBrandName and an
 * icon from CreditCardValidator, and the empty text shows when there is nothing to list.
 */
package com.weldaza.fma.views.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrelor.android.api.sales.model.payments.PaymentConfiguration;
import com.galrelor.android.api.sales.utils.CreditCardValidator;
import com.galrelor.android.views.dialog.material.MaterialDialogFragment;
import com.weldaza.hardcorepilates.R;

/**
 * Lists the card brands the studio accepts, each with its icon, as the payment configuration
 * names them. Without a configuration (or card rules) it says that no list is available.
 */
public class CardInfoDialog extends MaterialDialogFragment<CardInfoDialog> {

    private static final String ARG_ACCEPTED_CARDS = "CardInfoDialog.ARG_ACCEPTED_CARDS";

    public static CardInfoDialog newInstance(@Nullable PaymentConfiguration configuration) {
        // A null configuration or null card rules store a null array, which later shows the empty
        // text.
        String[] accepted = configuration != null && configuration.getCreditCardRules() != null
                ? configuration.getCreditCardRules().getCreditCardTypesAccepted()
                : null;
        Bundle arguments = new Bundle();
        arguments.putStringArray(ARG_ACCEPTED_CARDS, accepted);
        CardInfoDialog dialog = new CardInfoDialog();
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The layout is set before the super call, and contentView is read only after that call.
        setLayoutResource(R.layout.dialog_card_info);
        super.onViewCreated(view, savedInstanceState);

        ViewGroup list = contentView.findViewById(R.id.card_list);
        TextView empty = contentView.findViewById(R.id.card_list_empty);
        // Missing arguments are handled the same way as a missing list.
        String[] accepted = getArguments() != null ? getArguments().getStringArray(ARG_ACCEPTED_CARDS) : null;
        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        if (accepted != null) {
            for (String cardType : accepted) {
                // Each row is inflated with the list as its parent for layout params but is not
                // attached (false), then added by hand; three accepted types give three rows.
                TextView row = (TextView) inflater.inflate(R.layout.view_card_info_row, list, false);
                row.setText(getBrandName(cardType));
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(row,
                        CreditCardValidator.iconForCardType(cardType), 0, 0, 0);
                list.addView(row);
            }
        }
        // The empty text shows for both a null array and a zero-length array; once any row exists
        // it is hidden.
        empty.setVisibility(accepted == null || accepted.length == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The brand's name for people; a brand the app does not know keeps the configuration's name.
     */
    private String getBrandName(String cardType) {
        // Type ids 1 to 5 map to brand names in the app's strings; any other id falls to default,
        // which shows the configuration's raw type string.
        switch (CreditCardValidator.getCardTypeId(cardType)) {
            case 1:
                return getString(R.string.card_brand_visa);
            case 2:
                return getString(R.string.card_brand_amex);
            case 3:
                return getString(R.string.card_brand_mastercard);
            case 4:
                return getString(R.string.card_brand_discover);
            case 5:
                return getString(R.string.card_brand_exchange);
            default:
                return cardType;
        }
    }
}
