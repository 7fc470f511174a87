package com.weldaza.fma.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;

import com.galrelor.contracts.interfaces.TaskCallback;
import com.galrelor.domain.Rating;
import com.weldaza.fma.model.Visit;
import com.weldaza.hardcorepilates.R;

/**
 * Invites the user to rate and review a finished visit. The visit travels in the arguments; the
 * user's earlier rating (null for none), the callback that gets the saved rating, the dismiss
 * listener and whether a review reminder opened it are handed over by newInstance.
 */
public class RateReviewDialog extends DialogFragment {

    private static final String ARG_VISIT = "RateReviewDialog.ARG_VISIT";

    private Rating rating;
    private TaskCallback<Rating> ratingCallback;
    private DialogInterface.OnDismissListener dismissListener;
    private boolean fromReminder;

    public static RateReviewDialog newInstance(Visit visit, Rating rating, TaskCallback<Rating> ratingCallback,
                                               DialogInterface.OnDismissListener dismissListener, boolean fromReminder) {
        RateReviewDialog dialog = new RateReviewDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_VISIT, visit);
        dialog.setArguments(args);
        dialog.rating = rating;
        dialog.ratingCallback = ratingCallback;
        dialog.dismissListener = dismissListener;
        dialog.fromReminder = fromReminder;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Visit visit = getArguments().getParcelable(ARG_VISIT);
        String date = visit.getStartDateTime() == null ? "" : DateUtils.formatDateTime(getActivity(),
                visit.getStartDateTime().getTime(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate_review_title)
                .setMessage(getString(R.string.rate_review_message, visit.getName(), date))
                .setNegativeButton(R.string.rate_review_not_now, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
