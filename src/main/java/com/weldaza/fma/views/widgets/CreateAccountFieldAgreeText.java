package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.Html;
import android.widget.CheckBox;
import android.widget.TextView;

import com.weldaza.hardcorepilates.R;

/**
 * An agreement: the text to agree to (the studio's liability release) and an "I agree" box that
 * must be ticked; the value is "true" or "false".
 */
public class CreateAccountFieldAgreeText extends CreateAccountFieldView<CheckBox> {

    private final TextView agreementView;

    public CreateAccountFieldAgreeText(Context context) {
        super(context);
        agreementView = new TextView(context);
        addView(agreementView, 1);
    }

    @Override
    protected CheckBox createInput(Context context) {
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(R.string.create_account_agree);
        checkBox.setOnCheckedChangeListener((box, checked) -> onWidgetValueChanged(String.valueOf(checked)));
        return checkBox;
    }

    /**
     * The text to agree to; it may hold HTML.
     */
    public void setAgreementText(String text) {
        agreementView.setText(text == null ? null : Html.fromHtml(text));
    }

    @Override
    public void setWidgetValue(String value) {
        input.setChecked(Boolean.parseBoolean(value));
    }

    @Override
    protected int getErrorMessage() {
        return R.string.error_agreement_required;
    }
}
