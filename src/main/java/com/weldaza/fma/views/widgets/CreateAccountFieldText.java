/*
 * Single-line text input for the account form. Each change to the text, whether typed or set
 * through setWidgetValue, passes through the watcher to onWidgetValueChanged, which updates the
 * field's info and hides the error.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * A text field of the account form.
 */
public class CreateAccountFieldText extends CreateAccountFieldView<EditText> {

    public CreateAccountFieldText(Context context) {
        super(context);
    }

    @Override
    protected EditText createInput(Context context) {
        EditText editText = new EditText(context);
        editText.setSingleLine(true);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each edit, so the info follows the text one change at a time.
                onWidgetValueChanged(s.toString());
            }
        });
        return editText;
    }

    @Override
    protected void applyHint(String hint) {
        input.setHint(hint);
    }

    /**
     * Subclasses call this in their constructors after super(), when input already exists.
     */
    public void setInputType(int inputType) {
        input.setInputType(inputType);
    }

    @Override
    public void setWidgetValue(String value) {
        // setText fires the watcher, so setting a value also stores it in the info and clears the
        // error.
        input.setText(value);
    }
}
