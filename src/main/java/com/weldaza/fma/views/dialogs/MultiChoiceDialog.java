/*
 * Shows a list of named items in a dialog and hands the checked ones to a listener when OK is
 * pressed, in single-choice (radio) or multiple-choice mode. newInstance puts the title, items,
 * preselected items and choice mode into the fragment arguments and keeps the listener in a field.
 * onCreateDialog reads them back, builds the rows and pre-checks matching items. The ListView's
 * checked positions hold the selection: row taps, the "all" checkbox and its label write to them,
 * and getCheckedItems reads them on OK. onStart takes over the OK button so that an empty choice
 * shows a toast instead of closing.
 */
package com.weldaza.fma.views.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.layouts.CheckableRelativeLayout;
import com.weldaza.hardcorepilates.R;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each row shows the item's getName() text parsed as HTML.
 */
@Instrumented
public class MultiChoiceDialog<T extends MultiChoiceDialog.NamedItem> extends DialogFragment implements TraceFieldInterface {
    /**
     * Set only by newInstance, so it is null when the framework recreates the fragment.
     */
    private SelectionListener<T> callback;
    /**
     * Backs the adapter; onOkClicked later points the field at the checked items, while the
     * adapter keeps the list it was built with.
     */
    private ArrayList<T> items;
    /**
     * Items to pre-check; when none are given, every item starts checked.
     */
    private ArrayList<T> selectedItems;
    private ListView listView;
    private CheckBox allCheckbox;
    private ArrayAdapter<T> adapter;
    /**
     * Defaults to false, so back presses and outside taps do not close the dialog.
     */
    private boolean dismissible = false;
    /**
     * An AbsListView choice-mode constant; any value other than CHOICE_MODE_SINGLE takes the
     * multiple-choice path when the dialog is built.
     */
    private int choiceMode;

    /**
     * Both lists must be Serializable at runtime or the casts throw. The callback lives only in
     * the field, not in the arguments, so the framework does not restore it when it recreates the
     * fragment; onCreate then closes the recreated dialog.
     */
    public static MultiChoiceDialog newInstance(String title, List<?> itemList, List<?> checkedItems, int choiceMode, final SelectionListener callback) {
        MultiChoiceDialog dialog = new MultiChoiceDialog();
        dialog.callback = callback;
        Bundle bundle = new Bundle();
        bundle.putString("key_title", title);

        bundle.putSerializable("key_items", (Serializable) itemList);
        bundle.putSerializable("key_selected_items", (Serializable) checkedItems);
        bundle.putInt("key_choice_mode", choiceMode);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the framework (after a rotation, say), the dialog has no callback to hand
        // the choice to, so it closes; the caller's screen opens it again.
        if (callback == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FMAAlertDialogTheme);
        final AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());

        Bundle args = getArguments();
        if (args != null) {
            // Copied into a fresh list so the adapter works on its own list; a missing list leaves
            // it empty.
            List<T> allItems = (List<T>) args.getSerializable("key_items");
            items = new ArrayList<>();
            if (allItems != null) {
                items.addAll(allItems);
            }
            List<T> selected = (List<T>) args.getSerializable("key_selected_items");
            if (selected != null) {
                selectedItems = new ArrayList<>(selected);
            }
            choiceMode = args.getInt("key_choice_mode");
            if (items == null) {
                throw new IllegalArgumentException("A list must be provided");
            } else if (selected == null || selected.size() == 0) {
                selectedItems = new ArrayList<>(items);
                Collections.copy(selectedItems, items);
            }
        }

        builder.setTitle(args.getString("key_title"));
        // Cancelable only if setDismissible(true) was called before the dialog is built. Set on
        // the fragment, which applies its own flag to the dialog it shows.
        setCancelable(dismissible);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onOkClicked(dialog, which));
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelClicked(dialog, which));

        // Inflated through the builder's context so the views take the dialog's theme.
        LayoutInflater inflater = (LayoutInflater) builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_multiple_choice_list, (ViewGroup) getView(), false);
        allCheckbox = (CheckBox) view.findViewById(R.id.allStaffCheckbox);
        listView = (ListView) view.findViewById(R.id.staffListView);
        TextView allStaffLabel = (TextView) view.findViewById(R.id.allStaffLabel);
        View topDiv = view.findViewById(R.id.topDiv);

        // The built-in layout only goes to the superclass; getView inflates its own row, whose
        // root the click handlers cast to CheckableRelativeLayout.
        adapter = new ArrayAdapter<T>(getActivity(),
                android.R.layout.simple_list_item_multiple_choice, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.view_select_multiple_list_item, parent, false);
                }
                TextView txt = (TextView) convertView.findViewById(R.id.staffNameLabel);
                txt.setText(Html.fromHtml(getItem(position).getName()));
                // The tag is reset on every bind because recycled rows move to new positions; the
                // click handlers read the position back from it.
                convertView.setOnClickListener(v -> onListItemClicked(v));
                convertView.setTag(position);

                // In single mode the row is drawn as a radio, and this listener replaces the
                // toggle listener set just above; the position is captured when the row is bound.
                if (choiceMode == AbsListView.CHOICE_MODE_SINGLE) {
                    ((CheckableRelativeLayout) convertView).setRadio();
                    int checkedItemPosition = listView.getSelectedItemPosition();
                    convertView.setOnClickListener(v -> selectRadio(checkedItemPosition, v));
                }

                return convertView;
            }

            // Unchecking any row clears "all"; checking one ticks "all" only once every row is
            // checked, e.g. with 4 items and 3 checked, checking the 4th.
            private void onListItemClicked(View v) {
                if (((CheckableRelativeLayout) v).isChecked()) {
                    listView.setItemChecked((int) v.getTag(), false);
                    allCheckbox.setChecked(false);
                } else {
                    listView.setItemChecked((int) v.getTag(), true);
                    if (listView.getCheckedItemCount() == adapter.getCount()) {
                        allCheckbox.setChecked(true);
                    }
                }
            }

            // Only ever checks; in single mode the ListView unchecks the previous row itself, so
            // the choice can move but not be cleared.
            private void selectRadio(int checkedItemPosition, View v) {
                if ((int) v.getTag() != checkedItemPosition) {
                    listView.setItemChecked((int) v.getTag(), true);
                }
            }
        };
        listView.setAdapter(adapter);
        // The choice mode must be set for the ListView to track the checked positions that
        // getCheckedItems reads.
        listView.setChoiceMode(choiceMode);

        if (choiceMode == AbsListView.CHOICE_MODE_SINGLE) {
            allCheckbox.setVisibility(View.GONE);
            allStaffLabel.setVisibility(View.GONE);
            topDiv.setVisibility(View.GONE);

            // Only the first preselected item counts in single mode; items are matched with
            // equals().
            for (int i = 0; i < adapter.getCount(); i++) {

                if (items.get(i).equals(selectedItems.get(0))) {
                    listView.setItemChecked(i, true);
                }
            }

        } else {
            // Checks each item that equals any preselected entry; duplicate entries just check the
            // same row again.
            for (int i = 0; i < adapter.getCount(); i++) {

                for (int j = 0; j < selectedItems.size(); j++) {
                    if (items.get(i).equals(selectedItems.get(j))) {
                        listView.setItemChecked(i, true);
                    }
                }
            }
            // Compares counts: 5 items with 5 preselected entries start with "all" ticked.
            if (selectedItems.size() == items.size()) {
                allCheckbox.setChecked(true);
            }
        }
        // The box and its label both switch every row on or off.
        allCheckbox.setOnClickListener(v -> onAllCheckedClick(v));
        allStaffLabel.setOnClickListener(v -> onLabelClicked(v));

        builder.setView(view);

        return builder.create();
    }

    /**
     * Runs from both the builder's button listener and the one set in onStart. With at least one
     * row checked it passes those items to the callback and closes. With no items at all it just
     * closes. Otherwise it shows a toast worded for the choice mode and leaves the dialog open.
     */
    private void onOkClicked(DialogInterface dialog, int which) {

        if (getCheckedItems().size() > 0) {
            items = getCheckedItems();
            callback.onSelected(items);
            dismiss();
        } else if (items == null || items.isEmpty()) {
            dismiss();
        } else {
            if (choiceMode == AbsListView.CHOICE_MODE_MULTIPLE) {
                Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.please_select_item, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.please_select_item_single, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

        }
    }

    private void onCancelClicked(DialogInterface dialog, int which) {

        dismiss();

    }

    /**
     * By the time this runs the click has already flipped the box, so its new state is applied to
     * every row.
     */
    private void onAllCheckedClick(View v) {
        boolean checked = ((CheckBox) v).isChecked();

        if (checked) {
            for (int i = 0; i < adapter.getCount(); i++) {

                listView.setItemChecked(i, true);
            }
        } else {
            for (int i = 0; i < adapter.getCount(); i++) {

                listView.setItemChecked(i, false);
            }
        }
    }

    private void onLabelClicked(View v) {
        // A tap on the label flips the box itself, then does what a tap on the box does.
        allCheckbox.toggle();
        boolean checked = allCheckbox.isChecked();

        if (checked) {
            for (int i = 0; i < adapter.getCount(); i++) {

                listView.setItemChecked(i, true);
            }
        } else {
            for (int i = 0; i < adapter.getCount(); i++) {

                listView.setItemChecked(i, false);
            }
        }
    }

    /**
     * Positions missing from the sparse array count as unchecked; the result follows list order,
     * not tap order.
     */
    private ArrayList<T> getCheckedItems() {
        ArrayList<T> checkedItems = new ArrayList<>();

        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (checked.get(i, false)) {
                checkedItems.add(adapter.getItem(i));
            }
        }

        return checkedItems;
    }

    public void setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
    }

    public interface SelectionListener<T> {
        void onSelected(final List<T> selectedItems);
    }

    /**
     * The name may carry HTML markup, which the rows render.
     */
    public interface NamedItem {
        String getName();
    }

    @Override
    public void onStart() {
        super.onStart();
        // OK runs its own click, so a toast asking for a choice leaves the dialog open.
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> onOkClicked(getDialog(), DialogInterface.BUTTON_POSITIVE));
        // Paired with activityStopped in onStop to report this dialog's visibility to the New
        // Relic agent.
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
