package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.widget.CheckBox;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;

/**
 * A yes/no field shown as a check box with the label as its text; the value is "true" or "false".
 */
public class CreateAccountFieldCheckbox extends CreateAccountFieldView<CheckBox> {

    public CreateAccountFieldCheckbox(Context context) {
        super(context);
        hideLabel();
    }

    @Override
    protected CheckBox createInput(Context context) {
        CheckBox checkBox = new CheckBox(context);
        checkBox.setOnCheckedChangeListener((box, checked) -> onWidgetValueChanged(String.valueOf(checked)));
        return checkBox;
    }

    @Override
    public void setInfo(CreateAccountFieldInfo info) {
        super.setInfo(info);
        input.setText(info.getLabel());
    }

    @Override
    public void setWidgetValue(String value) {
        input.setChecked(Boolean.parseBoolean(value));
    }
}
