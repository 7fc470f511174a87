/*
 * Shows a rate-and-review form for one visit and submits it through the rating API. Submit runs
 * submit, which checks the stars and posts a VisitReview. onReviewPosted then fetches the user's
 * ratings, and onRatingsLoaded stores them in ClientDataService, reports this visit's rating to
 * the callback and dismisses. A failure of either request goes to onSubmitError. Only the visit is
 * in the arguments, so the other fields set by newInstance are null or false after a recreation.
 */
package com.weldaza.fma.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.galrelor.contracts.interfaces.TaskCallback;
import com.galrelor.data.api.request.ApiRequestManager;
import com.galrelor.data.api.request.ClientDataService;
import com.galrelor.domain.Rating;
import com.galrelor.domain.apiModels.VisitReview;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.hardcorepilates.R;

import app.logging.AppLog;

/**
 * Lets the user rate (one to five stars) and review a finished visit. The visit travels in the
 * arguments; the user's earlier rating (null for none), the callback that gets the saved rating,
 * the dismiss listener and whether a review reminder opened it are handed over by newInstance. An
 * earlier rating is shown filled in, and submitting again replaces it. Submit posts the review,
 * loads the user's ratings again (so the lists show the new one) and closes the dialog.
 */
public class RateReviewDialog extends DialogFragment {

    private static final String ARG_VISIT = "RateReviewDialog.ARG_VISIT";

    private Rating rating;
    private TaskCallback<Rating> ratingCallback;
    private DialogInterface.OnDismissListener dismissListener;
    private boolean fromReminder;

    private Visit visit;
    private RatingBar ratingBar;
    private EditText reviewText;
    private TextView errorView;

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
        visit = getArguments().getParcelable(ARG_VISIT);
        // A visit without a start time gets an empty date in the message.
        String date = visit.getStartDateTime() == null ? "" : DateUtils.formatDateTime(getActivity(),
                visit.getStartDateTime().getTime(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE);

        View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_rate_review, null);
        ((TextView) content.findViewById(R.id.rate_review_message)).setText(getString(R.string.rate_review_message, visit.getName(), date));
        ratingBar = (RatingBar) content.findViewById(R.id.rate_review_rating);
        reviewText = (EditText) content.findViewById(R.id.rate_review_text);
        errorView = (TextView) content.findViewById(R.id.rate_review_error);
        // Filling the form in only on a first creation leaves alone the values the framework
        // restores into the views.
        if (rating != null && savedInstanceState == null) {
            ratingBar.setRating(rating.getRating());
            reviewText.setText(rating.getReview());
        }

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(rating != null ? R.string.rate_review_your_review : R.string.rate_review_title)
                .setView(content)
                .setPositiveButton(R.string.rate_review_submit, null)
                .setNegativeButton(R.string.rate_review_not_now, null)
                .create();
        // Submit keeps the dialog open until the review is saved, or to show what went wrong.
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(button -> submit((Button) button)));
        return dialog;
    }

    private void submit(Button submitButton) {
        // Stars are rounded to a whole number: 0.4 gives 0 and the choose-rating error, 0.5 gives
        // 1, and 4.6 gives 5.
        int stars = Math.round(ratingBar.getRating());
        if (stars < 1) {
            showError(getString(R.string.rate_review_choose_rating));
            return;
        }
        errorView.setVisibility(View.GONE);
        // Submit stays disabled while the requests run, so it cannot post twice; only
        // onSubmitError turns it back on.
        submitButton.setEnabled(false);
        // A review that is empty after trimming is sent as null, so only the star rating is
        // posted.
        String review = reviewText.getText().toString().trim();
        ApiRequestManager.getInstance().getRatingApi().postVisitReview(
                new VisitReview(visit.getId(), stars, review.isEmpty() ? null : review),
                posted -> onReviewPosted(submitButton),
                error -> onSubmitError(submitButton, error));
    }

    private void onReviewPosted(Button submitButton) {
        // The event records whether a review reminder opened the dialog.
        AnalyticsTracker.getInstance().trackEvent("(My Attendance) | Review posted", "From reminder", fromReminder);
        // A failure of this fetch goes to the same error path as a failed post.
        ApiRequestManager.getInstance().getRatingApi().fetchMyRatings(
                ratings -> onRatingsLoaded(ratings),
                error -> onSubmitError(submitButton, error));
    }

    private void onRatingsLoaded(Rating[] ratings) {
        ClientDataService.getInstance().setRatings(ratings);
        if (ratingCallback != null) {
            // The callback gets the visit's rating as read back from the stored ratings, not the
            // values typed into the form.
            ratingCallback.onTaskComplete(ClientDataService.getInstance().getRating(visit.getId()));
        }
        // The dismiss runs only while the dialog still exists. It allows state loss because the
        // response can arrive after the state was saved.
        if (getDialog() != null) {
            dismissAllowingStateLoss();
        }
    }

    private void onSubmitError(Button submitButton, VolleyError error) {
        AppLog.error(error, "Posting the review failed");
        submitButton.setEnabled(true);
        showError(getString(R.string.generic_error_message));
    }

    private void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dismiss listener is told after the fragment's own dismiss handling, whether the
        // dialog closed through Submit, Not now or any other way.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
