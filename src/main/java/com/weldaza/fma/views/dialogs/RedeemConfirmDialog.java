/*
 * Builds a redeem confirmation from a points entity and a perk kept in the arguments, the entity
 * as Serializable and the perk as Parcelable. onCreateDialog reads both back to fill the message.
 * Both buttons pass through onButtonClicked to the listener.
 */
package com.weldaza.fma.views.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;

import com.weldaza.fma.model.PKVEntity;
import com.weldaza.fma.model.Perk;
import com.weldaza.hardcorepilates.R;

/**
 * Asks the member to confirm redeeming points for a perk: the perk, its cost and the balance. The
 * listener hears BUTTON_POSITIVE (redeem) or BUTTON_NEGATIVE. It is held only in a field, so a
 * dialog the framework recreates no longer reports.
 */
public class RedeemConfirmDialog extends DialogFragment {

    private static final String ARG_TITLE = "RedeemConfirmDialog.ARG_TITLE";
    private static final String ARG_ENTITY = "RedeemConfirmDialog.ARG_ENTITY";
    private static final String ARG_PERK = "RedeemConfirmDialog.ARG_PERK";

    private DialogInterface.OnClickListener listener;

    public static RedeemConfirmDialog newInstance(@StringRes int title, PKVEntity entity, Perk perk,
                                                  DialogInterface.OnClickListener listener) {
        RedeemConfirmDialog dialog = new RedeemConfirmDialog();
        Bundle args = new Bundle();
        // The title is a string resource id, applied in onCreateDialog.
        args.putInt(ARG_TITLE, title);
        args.putSerializable(ARG_ENTITY, entity);
        args.putParcelable(ARG_PERK, perk);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        PKVEntity entity = (PKVEntity) args.getSerializable(ARG_ENTITY);
        Perk perk = args.getParcelable(ARG_PERK);
        // The format gets the perk's points, its title and the entity's balance, with the numbers
        // turned into strings: a 500-point perk with a 1200 balance passes "500", the title and
        // "1200".
        String message = getString(R.string.pkv_redeem_confirm_message, String.valueOf(perk.getPoints()),
                perk.getTitle(), String.valueOf(entity.getBalance()));
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(ARG_TITLE))
                .setMessage(message)
                .setPositiveButton(R.string.pkv_redeem_confirm, this::onButtonClicked)
                .setNegativeButton(android.R.string.cancel, this::onButtonClicked)
                .create();
    }

    /**
     * which is the platform's button constant; without a listener, a tap only closes the dialog.
     */
    private void onButtonClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onClick(dialog, which);
        }
    }
}
