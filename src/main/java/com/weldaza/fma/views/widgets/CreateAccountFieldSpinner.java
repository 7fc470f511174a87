package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.weldaza.hardcorepilates.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A choice from a list. The first entry asks to choose and stands for no value; the value of the
 * other entries is given with their labels. A value set before the list is there is chosen once
 * the list comes.
 */
public class CreateAccountFieldSpinner extends CreateAccountFieldView<Spinner> {

    private List<String> values;
    private String pendingValue;

    public CreateAccountFieldSpinner(Context context) {
        super(context);
    }

    @Override
    protected Spinner createInput(Context context) {
        Spinner spinner = new Spinner(context, Spinner.MODE_DROPDOWN);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onEntrySelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    /**
     * The entries: their labels and values (same order).
     */
    public void setItems(List<String> labels, List<String> itemValues) {
        List<String> shown = new ArrayList<>();
        shown.add(getContext().getString(R.string.please_select_item_single));
        shown.addAll(labels);
        values = new ArrayList<>();
        values.add("");
        values.addAll(itemValues);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, shown);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        input.setAdapter(adapter);
        String wanted = pendingValue != null ? pendingValue : getInfo() == null ? null : getInfo().getValue();
        input.setSelection(Math.max(0, indexOf(wanted)));
    }

    /**
     * The entry with the value (ignoring case), or -1.
     */
    protected int indexOf(String value) {
        if (values == null || value == null || value.isEmpty()) {
            return -1;
        }
        for (int i = 1; i < values.size(); i++) {
            if (values.get(i).equalsIgnoreCase(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The user (or setSelection) chose the entry at the position; 0 is "no value".
     */
    protected void onEntrySelected(int position) {
        if (values != null && position < values.size()) {
            pendingValue = null;
            onWidgetValueChanged(values.get(position));
        }
    }

    @Override
    public void setWidgetValue(String value) {
        if (values == null) {
            pendingValue = value;
        } else {
            input.setSelection(Math.max(0, indexOf(value)));
        }
    }
}
