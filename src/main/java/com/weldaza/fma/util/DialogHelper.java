package com.weldaza.fma.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.android.volley.VolleyError;
import com.weldaza.fma.views.dialogs.CheckoutDialogFragment;
import com.weldaza.hardcorepilates.R;

import java.util.Calendar;

/**
 * The app's dialogs: start-up prompts, errors, messages and choices, and a progress dialog. An
 * instance is bound to one activity; the static ones take the activity as an argument. Button
 * labels are passed as a SparseArray keyed by DialogInterface.BUTTON_POSITIVE / NEGATIVE /
 * NEUTRAL, and listeners hear the same constants.
 */
public class DialogHelper {

    private static final String PREFERENCES = "FMAPref";
    private static final String DIALOG_TAG = "DialogHelper.DIALOG";

    private final Activity activity;
    private ProgressDialog progressDialog;

    public DialogHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Button labels for showAlertDialog and showConfirmDialog; a null label leaves its button out.
     */
    public static SparseArray<CharSequence> buttonLabels(CharSequence negative, CharSequence positive,
                                                         CharSequence neutral) {
        SparseArray<CharSequence> labels = new SparseArray<>();
        if (negative != null) {
            labels.put(DialogInterface.BUTTON_NEGATIVE, negative);
        }
        if (positive != null) {
            labels.put(DialogInterface.BUTTON_POSITIVE, positive);
        }
        if (neutral != null) {
            labels.put(DialogInterface.BUTTON_NEUTRAL, neutral);
        }
        return labels;
    }

    /**
     * A message with a "Don't show this again" box. Once the box was ticked, the dialog is no longer
     * shown and the listener hears of the dismissal at once (with a null dialog).
     *
     * @param preferenceKey the key under which the choice is kept in the "FMAPref" preferences
     */
    public void showDontShowAgainDialog(@StringRes int title, @StringRes int message, final String preferenceKey,
                                        final DialogInterface.OnDismissListener listener) {
        final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences.getBoolean(preferenceKey, false)) {
            if (listener != null) {
                listener.onDismiss(null);
            }
            return;
        }
        View content = LayoutInflater.from(activity).inflate(R.layout.dialog_dont_show_again, null);
        final CheckBox dontShowAgain = (CheckBox) content.findViewById(R.id.dont_show_again);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(dismissed -> {
            if (dontShowAgain.isChecked()) {
                preferences.edit().putBoolean(preferenceKey, true).apply();
            }
            if (listener != null) {
                listener.onDismiss(dismissed);
            }
        });
        dialog.show();
    }

    /**
     * Asks whether the user wants push notifications: positive allows, negative declines.
     */
    public void showNotificationPermissionDialog(DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.notification_permission_title)
                .setMessage(R.string.notification_permission_message)
                .setPositiveButton(R.string.notification_permission_allow, listener)
                .setNegativeButton(R.string.notification_permission_deny, listener)
                .setCancelable(false)
                .show();
    }

    /**
     * This version can no longer be used: the only button (positive) leads to the update.
     */
    public void showObsoleteVersionDialog(DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_required_title)
                .setMessage(R.string.update_required_message)
                .setPositiveButton(R.string.update_button, listener)
                .setCancelable(false)
                .show();
    }

    /**
     * A newer version is available: positive leads to the update, negative carries on.
     */
    public void showDeprecatedVersionDialog(DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_available_title)
                .setMessage(R.string.update_available_message)
                .setPositiveButton(R.string.update_button, listener)
                .setNegativeButton(R.string.not_now, listener)
                .setCancelable(false)
                .show();
    }

    /**
     * The generic error, with one button.
     */
    public void showErrorDialog(DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.sorry)
                .setMessage(R.string.generic_error_message)
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(false)
                .show();
    }

    /**
     * The app offers no gym, with one button.
     */
    public void showNoGymsDialog(DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.sorry)
                .setMessage(R.string.no_gyms_message)
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(false)
                .show();
    }

    public void showMessageDialog(String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(false)
                .show();
    }

    /**
     * A message with the buttons named in the labels (see buttonLabels).
     */
    public void showAlertDialog(String title, String message, SparseArray<CharSequence> labels,
                                DialogInterface.OnClickListener listener) {
        showChoice(title, message, labels, listener);
    }

    /**
     * A question with the buttons named in the labels (see buttonLabels).
     */
    public void showConfirmDialog(String title, String message, SparseArray<CharSequence> labels,
                                  DialogInterface.OnClickListener listener) {
        showChoice(title, message, labels, listener);
    }

    private void showChoice(String title, String message, SparseArray<CharSequence> labels,
                            DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false);
        if (labels.get(DialogInterface.BUTTON_POSITIVE) != null) {
            builder.setPositiveButton(labels.get(DialogInterface.BUTTON_POSITIVE), listener);
        }
        if (labels.get(DialogInterface.BUTTON_NEGATIVE) != null) {
            builder.setNegativeButton(labels.get(DialogInterface.BUTTON_NEGATIVE), listener);
        }
        if (labels.get(DialogInterface.BUTTON_NEUTRAL) != null) {
            builder.setNeutralButton(labels.get(DialogInterface.BUTTON_NEUTRAL), listener);
        }
        builder.show();
    }

    /**
     * A notice with an OK button; the listener hears when it goes away, however that happens.
     */
    public void showNoticeDialog(@StringRes int title, @StringRes int message,
                                 DialogInterface.OnDismissListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    /**
     * The account cannot be used in the app until the user signs in on the studio's website.
     * When cancelable, cancelling counts as the negative button.
     */
    public static void showSiteAccountDialog(Activity activity, final DialogInterface.OnClickListener listener,
                                             boolean cancelable) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.site_account_title)
                .setMessage(R.string.site_account_message)
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(cancelable)
                .setOnCancelListener(dialog -> {
                    if (listener != null) {
                        listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                })
                .show();
    }

    /**
     * Offers to upgrade a legacy account: positive upgrades, negative declines.
     */
    public static void showAccountUpgradeDialog(Activity activity, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.account_upgrade_title)
                .setMessage(R.string.account_upgrade_message)
                .setPositiveButton(R.string.account_upgrade_accept_title, listener)
                .setNegativeButton(R.string.account_upgrade_decline_title, listener)
                .setCancelable(false)
                .show();
    }

    /**
     * Shows the loading dialog, unless it is showing already.
     */
    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.progress_dialog_loading_message));
            progressDialog.setCancelable(false);
        }
        if (!progressDialog.isShowing() && !activity.isFinishing()) {
            progressDialog.show();
        }
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows the loading dialog with the message in place of the usual one.
     */
    public void showProgress(@StringRes int message) {
        showProgress();
        progressDialog.setMessage(activity.getString(message));
    }

    /**
     * A message with a title and an OK button.
     */
    public void showAlert(@StringRes int title, @StringRes int message) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * A date picker opening on the date (today when null), as a dialog fragment of the activity
     * (which must be a FragmentActivity); getActiveDialog finds it again after a recreation.
     */
    public void showDatePicker(@StringRes int title, Calendar date, DatePickerDialog.OnDateSetListener listener) {
        CheckoutDialogFragment picker = CheckoutDialogFragment.newDatePicker(title, date);
        picker.setOnDateSetListener(listener);
        picker.show(((FragmentActivity) activity).getSupportFragmentManager(), DIALOG_TAG);
    }

    /**
     * The dialog fragment this helper showed that is still showing, or null.
     */
    public DialogFragment getActiveDialog() {
        if (!(activity instanceof FragmentActivity)) {
            return null;
        }
        return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
    }

    public void showGenericError() {
        showError((Exception) null);
    }

    /**
     * Shows the error's message, or the generic error for a network error or an error without a
     * message.
     */
    public void showError(Throwable error) {
        showError(activity.getString(R.string.sorry), error);
    }

    /**
     * As showError(Throwable), under the given title.
     */
    public void showError(String title, Throwable error) {
        String message = error == null || error instanceof VolleyError || error.getMessage() == null
                || error.getMessage().isEmpty()
                ? activity.getString(R.string.generic_error_message) : error.getMessage();
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * A plain dialog builder over the activity, for dialogs built by their owner.
     */
    public static AlertDialog.Builder createBuilder(Activity activity) {
        return new AlertDialog.Builder(activity);
    }

    /**
     * A question under the title, with OK (positive) and Cancel (negative) buttons.
     */
    public void showConfirmation(String title, String message, DialogInterface.OnClickListener listener) {
        showConfirmDialog(title, message, buttonLabels(activity.getString(android.R.string.cancel),
                activity.getString(android.R.string.ok), null), listener);
    }

    /**
     * Asks whether to link the user's Facebook account; the listener hears Link (positive) or
     * Cancel (negative).
     */
    public void showFacebookSyncDialog(DialogInterface.OnClickListener listener) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.profile_link_facebook_title)
                .setMessage(R.string.profile_link_facebook_message)
                .setPositiveButton(R.string.profile_link_facebook_confirm, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .show();
    }

    /**
     * A message with an OK button; the listener hears it (it may be null).
     */
    public void showMessage(CharSequence message, DialogInterface.OnClickListener listener) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    /**
     * A message under the title, with an OK button.
     */
    public void showMessage(String title, String message, DialogInterface.OnClickListener listener) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    /**
     * A message with the buttons named in the labels (see buttonLabels); the dismiss listener
     * hears when it goes away, whichever button closed it.
     */
    public void showMessage(CharSequence message, SparseArray<CharSequence> labels,
                            DialogInterface.OnClickListener listener, DialogInterface.OnDismissListener dismissListener) {
        showMessage(null, message, labels, listener, dismissListener);
    }

    /**
     * As showMessage(message, labels, listener, dismissListener), under the title.
     */
    public void showMessage(String title, CharSequence message, SparseArray<CharSequence> labels,
                            DialogInterface.OnClickListener listener, DialogInterface.OnDismissListener dismissListener) {
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
        if (labels.get(DialogInterface.BUTTON_POSITIVE) != null) {
            builder.setPositiveButton(labels.get(DialogInterface.BUTTON_POSITIVE), listener);
        }
        if (labels.get(DialogInterface.BUTTON_NEGATIVE) != null) {
            builder.setNegativeButton(labels.get(DialogInterface.BUTTON_NEGATIVE), listener);
        }
        if (labels.get(DialogInterface.BUTTON_NEUTRAL) != null) {
            builder.setNeutralButton(labels.get(DialogInterface.BUTTON_NEUTRAL), listener);
        }
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    /**
     * Why the app asks for a permission, with the icon in the colour; the permission is to be
     * asked for when the listener hears the dialog go away.
     */
    public void showPermissionRationale(String title, String message, com.joanzapata.iconify.Icon icon,
                                        @android.support.annotation.ColorRes int color,
                                        DialogInterface.OnDismissListener listener) {
        if (activity.isFinishing()) {
            return;
        }
        com.joanzapata.iconify.IconDrawable drawable = new com.joanzapata.iconify.IconDrawable(activity, icon)
                .colorRes(color).sizeDp(32);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setIcon(drawable)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    /**
     * The account must be activated (its e-mail address confirmed) before booking: a button
     * (AlertDialogFragment.BUTTON_NEUTRAL) sends the activation link again. The buttons go to the
     * fragment tagged ownerTag.
     */
    public static void showActivateAccountDialog(FragmentManager fragmentManager, String ownerTag, String dialogTag) {
        Context context = com.weldaza.fma.Application.getAppContext();
        com.weldaza.fma.views.dialogs.AlertDialogFragment.newInstance(
                context.getString(R.string.dialog_activate_account_title),
                context.getString(R.string.dialog_activate_account_message),
                null, context.getString(R.string.close),
                context.getString(R.string.dialog_activate_account_send), ownerTag, null)
                .show(fragmentManager, dialogTag);
    }

    /**
     * The studio needs more of the profile before booking: the positive button opens the form.
     */
    public static void showRequiredFieldsDialog(FragmentManager fragmentManager, String ownerTag, String dialogTag) {
        Context context = com.weldaza.fma.Application.getAppContext();
        com.weldaza.fma.views.dialogs.AlertDialogFragment.newInstance(
                context.getString(R.string.dialog_required_fields_title),
                context.getString(R.string.dialog_required_fields_message),
                context.getString(R.string.dialog_required_fields_complete),
                context.getString(android.R.string.cancel), ownerTag, null)
                .show(fragmentManager, dialogTag);
    }

    /**
     * The studio needs a card on file before booking: the positive button opens the card form.
     */
    public static void showBillingInfoDialog(FragmentManager fragmentManager, String ownerTag, String dialogTag) {
        Context context = com.weldaza.fma.Application.getAppContext();
        com.weldaza.fma.views.dialogs.AlertDialogFragment.newInstance(
                context.getString(R.string.dialog_billing_info_title),
                context.getString(R.string.dialog_billing_info_message),
                context.getString(R.string.dialog_billing_info_add),
                context.getString(android.R.string.cancel), ownerTag, null)
                .show(fragmentManager, dialogTag);
    }

    /**
     * The dialog fragment showing over the activity, or null when none is.
     */
    public static DialogFragment findShownDialog(FragmentActivity activity) {
        if (activity == null) {
            return null;
        }
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Shows the dialog fragment over the activity, tagged with its class name.
     */
    public static void show(FragmentActivity activity, DialogFragment dialog) {
        dialog.show(activity.getSupportFragmentManager(), dialog.getClass().getName());
    }

    /**
     * Offers to create an account with the Facebook login that has none yet. The dialog is an
     * AlertDialogFragment tagged dialogTag, whose buttons go to the fragment tagged targetTag and
     * whose result is the given text (the Facebook token to sign up with).
     */
    public static void showTextInputDialog(FragmentManager fragmentManager, String targetTag, String dialogTag,
                                           String message) {
        Context context = com.weldaza.fma.Application.getAppContext();
        com.weldaza.fma.views.dialogs.AlertDialogFragment.newInstance(
                context.getString(R.string.account_create_from_facebook_title),
                context.getString(R.string.account_create_from_facebook_message),
                context.getString(R.string.account_create_from_facebook_accept),
                context.getString(android.R.string.cancel),
                targetTag, message)
                .show(fragmentManager, dialogTag);
    }

    /**
     * A message with an OK button, as a dialog fragment so it outlives a configuration change.
     *
     * @param tag the tag of the fragment that shows it; the dialog is tagged after it
     */
    public static void showMessageDialog(FragmentManager fragmentManager, Context context, String message,
                                         String tag) {
        MessageDialogFragment dialog = new MessageDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(MessageDialogFragment.ARG_MESSAGE, message);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, tag + ".MESSAGE");
    }

    /**
     * The dialog of showMessageDialog(FragmentManager, ...).
     */
    public static class MessageDialogFragment extends DialogFragment {

        static final String ARG_MESSAGE = "DialogHelper.MessageDialogFragment.ARG_MESSAGE";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
