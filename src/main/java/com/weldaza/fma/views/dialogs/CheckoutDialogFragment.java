package com.weldaza.fma.views.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * The date picker of the payment forms (a card's expiration date), as a dialog fragment so it
 * outlives a configuration change; the screen gives it its listener again then
 * (setOnDateSetListener), since a listener is not kept with the fragment.
 */
public class CheckoutDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "CheckoutDialogFragment.ARG_TITLE";
    private static final String ARG_DATE = "CheckoutDialogFragment.ARG_DATE";

    private DatePickerDialog.OnDateSetListener onDateSetListener;

    /**
     * A picker titled with the text, opening on the date (today when null).
     */
    public static CheckoutDialogFragment newDatePicker(@StringRes int title, Calendar date) {
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_TITLE, title);
        arguments.putLong(ARG_DATE, (date != null ? date : Calendar.getInstance()).getTimeInMillis());
        CheckoutDialogFragment fragment = new CheckoutDialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        onDateSetListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(getArguments().getLong(ARG_DATE));
        // The listener is read when a date is set, so one given after a recreation is used.
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), (view, year, month, day) -> {
            if (onDateSetListener != null) {
                onDateSetListener.onDateSet(view, year, month, day);
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        int title = getArguments().getInt(ARG_TITLE);
        if (title != 0) {
            dialog.setTitle(title);
        }
        return dialog;
    }
}
