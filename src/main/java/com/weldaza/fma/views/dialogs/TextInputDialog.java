/*
 * Shows a single text field in a material dialog fragment, passing every edit to an optional
 * listener. The hint, given as text or as a string resource, and the input type are set through
 * chained setters before the view exists and applied in onViewCreated. The resolved hint and the
 * input type go into the saved state and come back through restoreState. In dialog mode the field
 * takes focus and the keyboard opens.
 */
package com.weldaza.fma.views.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.weldaza.hardcorepilates.R;
import com.galrelor.android.views.dialog.material.MaterialDialogFragment;

public final class TextInputDialog extends MaterialDialogFragment<TextInputDialog> {
    /**
     * Keys under which onSaveInstanceState stores these values and restoreState reads them.
     */
    private static final String HINT_KEY = TextInputDialog.TAG + ".SIS_HINT";
    private static final String INPUT_TYPE_KEY = TextInputDialog.TAG + ".SIS_INPUT_TYPE";

    /**
     * Used only when no hint text is set; after updateHint the resolved text sits in hint, which
     * is what gets saved.
     */
    @StringRes
    private int hintResId;
    @Nullable
    private String hint;
    /**
     * 0 keeps the layout's own input type.
     */
    private int inputType;
    private EditText input;
    /**
     * Non-null once a watcher is attached; onViewCreated checks it before attaching one for a
     * listener set earlier.
     */
    private TextWatcher watcher;

    @Nullable
    private TextChangeListener listener;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Set before the super call; contentView, the view from this layout, is cast to EditText.
        setLayoutResource(R.layout.dialog_material_input);
        super.onViewCreated(view, savedInstanceState);

        input = (EditText) contentView;
        updateHint();
        // A listener set before the view existed was only stored, so its watcher is attached here.
        if (watcher == null && listener != null) {
            setListener(listener);
        }
        if (inputType != 0) {
            input.setInputType(inputType);
        }
        // Focus the field and show the keyboard right away
        if (dialogMode == MODE_DIALOG) {
            input.requestFocus();
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(HINT_KEY, hint);
        outState.putInt(INPUT_TYPE_KEY, inputType);
    }

    @Override
    protected void restoreState(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            super.restoreState(savedInstanceState);
            hint = savedInstanceState.getString(HINT_KEY);
            inputType = savedInstanceState.getInt(INPUT_TYPE_KEY);
        }
    }

    /**
     * Literal text wins over the resource: with hint null and hintResId set, the resource text is
     * shown and saved.
     */
    private void updateHint() {
        String hintText = hint;

        if (TextUtils.isEmpty(hintText) && hintResId != 0) {
            hintText = getString(hintResId);
        }

        input.setHint(hintText);
        hint = hintText;
    }

    public TextInputDialog setHintResId(@StringRes int hintResId) {
        this.hintResId = hintResId;
        return this;
    }

    /**
     * Before the view exists this only stores the listener; once it does, a watcher forwards each
     * change to the listener passed in this call.
     */
    public void setListener(@Nullable TextChangeListener changeListener) {
        listener = changeListener;
        if (input != null) {
            watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (changeListener != null) {
                        changeListener.onTextChanged(s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            input.addTextChangedListener(watcher);
        }
    }

    public TextInputDialog setInputType(int inputType) {
        this.inputType = inputType;
        return this;
    }

    /**
     * Returns null before the view exists.
     */
    @Nullable
    public String getText() {
        return input != null ? input.getText().toString() : null;
    }

    /**
     * Does nothing before the view exists; once it does, the change also reaches the listener.
     */
    public void setText(String text) {
        if (input != null) {
            input.setText(text);
        }
    }

    public interface TextChangeListener {
        void onTextChanged(String text);
    }
}
