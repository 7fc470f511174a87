package com.galrelor.android.views.dialogs.message;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.galrelor.android.views.dialogs.base.AlertDialogFragment;

/**
 * An alert with a title, a message given as text and up to two buttons, built fluently. A button
 * with a listener leaves closing the dialog to the listener; one without closes it. The texts
 * and the tag are kept in the arguments, so they outlive a configuration change (the listeners do
 * not). A dismiss listener hears when it goes away, however that happens.
 */
public class MessageDialog<T extends MessageDialog<T>> extends AlertDialogFragment<T> {

    private static final String ARG_TITLE = "MessageDialog.ARG_TITLE";
    private static final String ARG_MESSAGE_TEXT = "MessageDialog.ARG_MESSAGE_TEXT";
    private static final String ARG_NEGATIVE = "MessageDialog.ARG_NEGATIVE";
    private static final String ARG_DIALOG_TAG = "MessageDialog.ARG_DIALOG_TAG";

    public interface ButtonListener {
        void onClick(MessageDialog dialog, View button);
    }

    private ButtonListener positiveListener;
    private ButtonListener negativeListener;
    private DialogInterface.OnDismissListener dismissListener;

    public T setTitleText(String title) {
        arguments().putString(ARG_TITLE, title);
        return self();
    }

    public T setMessageText(String message) {
        arguments().putString(ARG_MESSAGE_TEXT, message);
        return self();
    }

    public T setNegativeButtonText(@StringRes int textResId) {
        arguments().putInt(ARG_NEGATIVE, textResId);
        return self();
    }

    /**
     * Whether Back or a tap outside closes the dialog.
     */
    public T setDismissible(boolean dismissible) {
        setCancelable(dismissible);
        return self();
    }

    /**
     * The tag show(FragmentManager) and showOnce use.
     */
    public T setDialogTag(String tag) {
        arguments().putString(ARG_DIALOG_TAG, tag);
        return self();
    }

    public T setPositiveListener(ButtonListener listener) {
        positiveListener = listener;
        return self();
    }

    public T setNegativeListener(ButtonListener listener) {
        negativeListener = listener;
        return self();
    }

    public T setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
        return self();
    }

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, arguments().getString(ARG_DIALOG_TAG));
    }

    /**
     * Does nothing while this dialog is showing already.
     */
    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        if (!isAdded()) {
            super.show(fragmentManager, tag);
        }
    }

    /**
     * Shows the dialog unless one with its tag is showing already.
     */
    public void showOnce(FragmentManager fragmentManager) {
        if (fragmentManager.findFragmentByTag(arguments().getString(ARG_DIALOG_TAG)) == null) {
            show(fragmentManager);
        }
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
        AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
        Bundle arguments = arguments();
        if (arguments.getString(ARG_TITLE) != null) {
            dialog.setTitle(arguments.getString(ARG_TITLE));
        }
        if (arguments.getString(ARG_MESSAGE_TEXT) != null) {
            dialog.setMessage(arguments.getString(ARG_MESSAGE_TEXT));
        }
        if (arguments.getInt(ARG_NEGATIVE) != 0) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(arguments.getInt(ARG_NEGATIVE)),
                    (DialogInterface.OnClickListener) null);
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The buttons exist once the dialog is showing; a listener replaces their closing.
        AlertDialog dialog = (AlertDialog) getDialog();
        attach(dialog.getButton(DialogInterface.BUTTON_POSITIVE), positiveListener);
        attach(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), negativeListener);
    }

    private void attach(View button, ButtonListener listener) {
        if (button != null && listener != null) {
            button.setOnClickListener(v -> listener.onClick(this, v));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
