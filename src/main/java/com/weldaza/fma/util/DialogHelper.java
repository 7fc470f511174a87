package com.weldaza.fma.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.android.volley.VolleyError;
import com.weldaza.hardcorepilates.R;

/**
 * The app's dialogs: start-up prompts, errors, messages and choices, and a progress dialog. An
 * instance is bound to one activity; the static ones take the activity as an argument. Button
 * labels are passed as a SparseArray keyed by DialogInterface.BUTTON_POSITIVE / NEGATIVE /
 * NEUTRAL, and listeners hear the same constants.
 */
public class DialogHelper {

    private static final String PREFERENCES = "FMAPref";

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

    public void showGenericError() {
        showError((Exception) null);
    }

    /**
     * Shows the error's message, or the generic error for a network error or an error without a
     * message.
     */
    public void showError(Exception error) {
        String message = error == null || error instanceof VolleyError || error.getMessage() == null
                || error.getMessage().isEmpty()
                ? activity.getString(R.string.generic_error_message) : error.getMessage();
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.sorry)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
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
