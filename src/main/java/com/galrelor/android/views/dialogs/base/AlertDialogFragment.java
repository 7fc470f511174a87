package com.galrelor.android.views.dialogs.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;

/**
 * An alert built fluently (setters return the dialog, typed as the subclass T), kept in the
 * fragment's arguments so it outlives a configuration change.
 */
public class AlertDialogFragment<T extends AlertDialogFragment<T>> extends DialogFragment {

    private static final String ARG_MESSAGE = "AlertDialogFragment.ARG_MESSAGE";
    private static final String ARG_POSITIVE = "AlertDialogFragment.ARG_POSITIVE";

    public T setMessageText(@StringRes int messageResId) {
        arguments().putInt(ARG_MESSAGE, messageResId);
        return self();
    }

    /**
     * The label of the button that closes the dialog.
     */
    public T setPositiveButtonText(@StringRes int textResId) {
        arguments().putInt(ARG_POSITIVE, textResId);
        return self();
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    private Bundle arguments() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        return getArguments();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        int message = arguments().getInt(ARG_MESSAGE);
        if (message != 0) {
            builder.setMessage(message);
        }
        int positive = arguments().getInt(ARG_POSITIVE);
        if (positive != 0) {
            builder.setPositiveButton(positive, null);
        }
        return builder.create();
    }
}
