/*
 * Shows a wheel over a list of strings and, on OK, reports the chosen string and its index to a
 * listener. newInstance turns the list into an array, works out the starting index and stores both
 * in the arguments. onCreateDialog builds a NumberPicker whose values run from 0 to the last
 * index, so each value is an index into the array. The listener is kept only in a field and is not
 * restored when the fragment is recreated.
 */
package com.weldaza.fma.views.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.weldaza.fma.util.DialogHelper;
import com.weldaza.hardcorepilates.R;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

import java.util.List;

@Instrumented
public class NumberPickerDialog extends DialogFragment implements TraceFieldInterface {
    private NumberPicker picker;
    private String[] items;
    private ValueListener listener;

    /**
     * The starting index comes from indexOf; a null or missing value falls back to 0, e.g. [a, b,
     * c] with "c" gives 2 and with "z" gives 0. With duplicates the first match wins.
     */
    public static NumberPickerDialog newInstance(int titleResourceId, List<String> itemsList, String selectedItem, ValueListener listener) {
        NumberPickerDialog dialog = new NumberPickerDialog();
        Bundle bundle = new Bundle();
        dialog.listener = listener;
        bundle.putInt("title", titleResourceId);

        String[] itemArray = itemsList.toArray(new String[itemsList.size()]);
        int selectedItemPosition = 0;
        if(selectedItem!= null) {
            selectedItemPosition = Math.max(0, itemsList.indexOf(selectedItem));
        }
        // Stored as an array, which the Bundle holds as a Serializable.
        bundle.putSerializable("items", itemArray);
        bundle.putInt("selectedItemPosition", selectedItemPosition);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            items = (String[]) args.getSerializable("items");
        }

        final AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());

        LayoutInflater inflater = (LayoutInflater) builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.single_week_picker, (ViewGroup) getView(), false);
        picker = (NumberPicker) view.findViewById(R.id.wheel);
        // The picker's value is an index, and the strings are shown in its place.
        picker.setMinValue(0);
        picker.setMaxValue(items.length - 1);
        picker.setDisplayedValues(items);

        picker.setValue(args.getInt("selectedItemPosition"));

        builder.setTitle(args.getInt("title"));

        // OK is the neutral button; the builder's dialog closes itself after the click.
        builder.setNeutralButton(android.R.string.ok, (dialog, which) -> onNeutralClicked(dialog, which));

        builder.setView(view);

        return builder.create();
    }

    /**
     * With no listener, as after recreation, nothing is reported but the dialog still closes.
     */
    private void onNeutralClicked(DialogInterface dialog, int which) {

        if (which == DialogInterface.BUTTON_NEUTRAL) {

            if (listener != null) {
                int value = picker.getValue();
                listener.onValuePicked(picker, items[value], value);
            }
        }
    }

    public interface ValueListener {
        void onValuePicked(final NumberPicker picker, String newVal, int position);
    }

    /**
     * Searches linearly for the first equal string; null or no match selects index 0. The picker
     * and the items exist only once onCreateDialog has run.
     */
    public void setSelectedValue(String selectedValue) {

        int itemPosition = 0;

        if (selectedValue != null) {

            for (int i = 0; i < items.length; i++) {

                if (items[i].equals(selectedValue)) {
                    itemPosition = i;
                    break;
                }
            }
        }
        picker.setValue(itemPosition);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports start and stop to the New Relic agent, as in the other dialogs.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

    @Override
    public void _nr_setTrace(Trace trace) {
        // No per-instance trace is kept.
    }
}
