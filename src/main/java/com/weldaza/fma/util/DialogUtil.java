package com.weldaza.fma.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.widget.EditText;

import com.galrelor.android.views.dialogs.message.MessageDialog;
import com.weldaza.hardcorepilates.R;

/**
 * Field errors of the app's forms, and the app's ready-made message dialogs. A dialog factory
 * reuses the dialog the fragment manager still holds under the tag (after a configuration change)
 * and gives it the listener again; otherwise it makes a new one.
 */
public final class DialogUtil {

    private DialogUtil() {
    }

    /**
     * Marks a form field as wrong: the message under it, the icon at its end and its underline in
     * the error colour.
     */
    public static void showError(Context context, TextInputLayout layout, EditText editText, String message,
                                 Drawable icon) {
        layout.setError(message);
        editText.setCompoundDrawables(null, null, icon, null);
        if (editText.getBackground() != null) {
            editText.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.errorColor),
                    PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Takes away what showError put on a field.
     */
    public static void resetErrorState(TextInputLayout layout, EditText editText) {
        layout.setError(null);
        editText.setCompoundDrawables(null, null, null, null);
        if (editText.getBackground() != null) {
            editText.getBackground().clearColorFilter();
        }
    }

    /**
     * What happens to a card added in the app: where it is kept and what it is used for.
     */
    public static MessageDialog createInfoDialog(FragmentManager fragmentManager, String tag) {
        MessageDialog dialog = find(fragmentManager, tag);
        if (dialog == null) {
            dialog = new MessageDialog<>()
                    .setMessageText(R.string.add_card_info_message)
                    .setPositiveButtonText(android.R.string.ok)
                    .setDialogTag(tag);
        }
        return dialog;
    }

    /**
     * Asks before a stored card is removed; the listener hears the remove button (and closes the
     * dialog), cancel just closes it. A subscriber card (the card on file with the studio) gets a
     * message saying so.
     */
    public static MessageDialog createDeleteCardDialog(FragmentManager fragmentManager, String tag,
                                                       boolean isSubscriberCard, Resources resources,
                                                       MessageDialog.ButtonListener listener) {
        MessageDialog dialog = find(fragmentManager, tag);
        if (dialog == null) {
            dialog = new MessageDialog<>()
                    .setTitleText(resources.getString(R.string.delete_card_title))
                    .setMessageText(resources.getString(isSubscriberCard
                            ? R.string.delete_subscriber_card_message : R.string.delete_card_message))
                    .setPositiveButtonText(R.string.delete_card_button)
                    .setNegativeButtonText(android.R.string.cancel)
                    .setDialogTag(tag);
        }
        return (MessageDialog) dialog.setPositiveListener(listener);
    }

    /**
     * Tells that the changes were saved; the listener hears when it goes away.
     */
    public static MessageDialog createSuccessDialog(FragmentManager fragmentManager, String tag,
                                                    DialogInterface.OnDismissListener listener) {
        MessageDialog dialog = find(fragmentManager, tag);
        if (dialog == null) {
            dialog = new MessageDialog<>()
                    .setMessageText(R.string.changes_saved_message)
                    .setPositiveButtonText(android.R.string.ok)
                    .setDialogTag(tag);
        }
        return (MessageDialog) dialog.setDismissListener(listener);
    }

    /**
     * Tells that a purchase went through; the listener hears when it goes away.
     */
    public static com.weldaza.fma.views.dialogs.CheckoutSuccessDialog createCheckoutSuccessDialog(
            FragmentManager fragmentManager, String tag, DialogInterface.OnDismissListener listener) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        com.weldaza.fma.views.dialogs.CheckoutSuccessDialog dialog =
                fragment instanceof com.weldaza.fma.views.dialogs.CheckoutSuccessDialog
                        ? (com.weldaza.fma.views.dialogs.CheckoutSuccessDialog) fragment
                        : new com.weldaza.fma.views.dialogs.CheckoutSuccessDialog();
        dialog.setOnDismissListener(listener);
        return dialog;
    }

    private static MessageDialog find(FragmentManager fragmentManager, String tag) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        return fragment instanceof MessageDialog ? (MessageDialog) fragment : null;
    }
}
