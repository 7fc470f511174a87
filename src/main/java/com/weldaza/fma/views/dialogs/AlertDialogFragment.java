package com.weldaza.fma.views.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * A message dialog whose buttons are reported to the fragment that opened it: the fragment with
 * the target tag, when it implements OnDialogButtonListener, hears the dialog, the dialog's own
 * tag and the button (BUTTON_POSITIVE, BUTTON_NEGATIVE). The dialog can carry a text result for
 * that fragment. Everything is kept in the arguments, so it survives recreation.
 */
public class AlertDialogFragment extends DialogFragment {

    public static final int BUTTON_NEGATIVE = 2;
    public static final int BUTTON_POSITIVE = 3;
    public static final int BUTTON_NEUTRAL = 4;

    private static final String ARG_TITLE = "AlertDialogFragment.ARG_TITLE";
    private static final String ARG_MESSAGE = "AlertDialogFragment.ARG_MESSAGE";
    private static final String ARG_POSITIVE = "AlertDialogFragment.ARG_POSITIVE";
    private static final String ARG_NEGATIVE = "AlertDialogFragment.ARG_NEGATIVE";
    private static final String ARG_NEUTRAL = "AlertDialogFragment.ARG_NEUTRAL";
    private static final String ARG_TARGET_TAG = "AlertDialogFragment.ARG_TARGET_TAG";
    private static final String ARG_RESULT = "AlertDialogFragment.ARG_RESULT";

    /**
     * Hears a button of a dialog opened by this fragment.
     */
    public interface OnDialogButtonListener {
        void onDialogButton(AlertDialogFragment dialog, String tag, int which);
    }

    /**
     * @param targetTag the tag of the fragment that hears the buttons
     * @param result    the text the dialog hands back through getResult
     */
    public static AlertDialogFragment newInstance(String title, String message, String positive, String negative,
                                                  String targetTag, String result) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positive);
        args.putString(ARG_NEGATIVE, negative);
        args.putString(ARG_TARGET_TAG, targetTag);
        args.putString(ARG_RESULT, result);
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * As newInstance above, with a third (neutral) button, reported as BUTTON_NEUTRAL; a null
     * label leaves its button out.
     */
    public static AlertDialogFragment newInstance(String title, String message, String positive, String negative,
                                                  String neutral, String targetTag, String result) {
        AlertDialogFragment dialog = newInstance(title, message, positive, negative, targetTag, result);
        dialog.getArguments().putString(ARG_NEUTRAL, neutral);
        return dialog;
    }

    public String getResult() {
        return getArguments().getString(ARG_RESULT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        DialogInterface.OnClickListener buttons = (dialog, which) ->
                notifyButton(which == DialogInterface.BUTTON_POSITIVE ? BUTTON_POSITIVE
                        : which == DialogInterface.BUTTON_NEUTRAL ? BUTTON_NEUTRAL : BUTTON_NEGATIVE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(args.getString(ARG_POSITIVE), buttons);
        if (args.getString(ARG_NEUTRAL) != null) {
            builder.setNeutralButton(args.getString(ARG_NEUTRAL), buttons);
        }
        if (args.getString(ARG_NEGATIVE) != null) {
            builder.setNegativeButton(args.getString(ARG_NEGATIVE), buttons);
        }
        return builder.create();
    }

    private void notifyButton(int which) {
        Fragment target = getFragmentManager() == null ? null
                : getFragmentManager().findFragmentByTag(getArguments().getString(ARG_TARGET_TAG));
        if (target instanceof OnDialogButtonListener) {
            ((OnDialogButtonListener) target).onDialogButton(this, getTag(), which);
        }
    }
}
