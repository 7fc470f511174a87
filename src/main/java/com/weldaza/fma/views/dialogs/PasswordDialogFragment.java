package com.weldaza.fma.views.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.weldaza.hardcorepilates.R;

/**
 * Asks for a new password while a legacy account is upgraded. Its buttons are reported to the
 * result listener, which reads the password with getPassword() and dismisses the dialog.
 */
public class PasswordDialogFragment extends DialogFragment {

    /**
     * Hears which button (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE) was pressed.
     */
    public interface ResultListener {
        void onResult(DialogFragment dialog, int which);
    }

    private ResultListener resultListener;
    private EditText passwordView;

    public PasswordDialogFragment() {
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * The entered password; empty before the dialog is shown.
     */
    public CharSequence getPassword() {
        return passwordView == null ? "" : passwordView.getText();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_password, null);
        passwordView = (EditText) content.findViewById(R.id.password);
        DialogInterface.OnClickListener buttonListener = (dialog, which) -> {
            if (resultListener != null) {
                resultListener.onResult(this, which);
            }
        };
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.password_dialog_title)
                .setMessage(R.string.password_dialog_message)
                .setView(content)
                .setPositiveButton(R.string.button_continue, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .create();
    }
}
