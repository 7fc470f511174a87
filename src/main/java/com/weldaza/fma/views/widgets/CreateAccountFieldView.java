package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.hardcorepilates.R;

/**
 * Base of the account form's field widgets: a label, the input view and an error line. The input
 * writes what the user enters into the field's info; setWidgetValue puts a value into the input.
 * Subclasses need a public constructor taking a Context (the form builds them by reflection).
 *
 * @param <V> the input view
 */
public abstract class CreateAccountFieldView<V extends View> extends LinearLayout {

    protected final V input;
    private final TextView labelView;
    private final TextView errorView;
    private CreateAccountFieldInfo info;

    public CreateAccountFieldView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(0, padding, 0, padding);

        labelView = new TextView(context);
        labelView.setTextColor(ContextCompat.getColor(context, R.color.menuPrimaryText));
        addView(labelView);

        input = createInput(context);
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        errorView = new TextView(context);
        errorView.setTextColor(ContextCompat.getColor(context, R.color.errorText));
        errorView.setVisibility(GONE);
        addView(errorView);
    }

    /**
     * Makes the input view; called from the constructor, before the subclass's fields are set.
     */
    protected abstract V createInput(Context context);

    /**
     * Puts the value (text; dates as yyyy-MM-dd, boxes as "true"/"false") into the input.
     */
    public abstract void setWidgetValue(String value);

    public void setInfo(CreateAccountFieldInfo info) {
        this.info = info;
        labelView.setText(info.getLabel());
        if (info.getHint() != 0) {
            applyHint(getContext().getString(info.getHint()));
        }
    }

    public CreateAccountFieldInfo getInfo() {
        return info;
    }

    public V getInput() {
        return input;
    }

    /**
     * Hides the label line; for widgets that show the label in the input itself.
     */
    protected void hideLabel() {
        labelView.setVisibility(GONE);
    }

    /**
     * Shows the hint in the input; nothing by default.
     */
    protected void applyHint(String hint) {
    }

    /**
     * Called by the input when the user changed the value: stores it and clears the error.
     */
    protected void onWidgetValueChanged(String value) {
        if (info != null) {
            info.setValue(value);
        }
        showError(false);
    }

    /**
     * Shows or hides the field's error line.
     */
    public void showError(boolean invalid) {
        errorView.setText(getErrorMessage());
        errorView.setVisibility(invalid ? VISIBLE : GONE);
    }

    /**
     * The string resource of the error shown for an invalid value.
     */
    protected int getErrorMessage() {
        return R.string.error_field_required;
    }
}
