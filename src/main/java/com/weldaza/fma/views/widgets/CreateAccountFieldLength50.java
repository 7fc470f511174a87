package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.InputFilter;

/**
 * A text field that takes at most 50 characters.
 */
public class CreateAccountFieldLength50 extends CreateAccountFieldText {

    public CreateAccountFieldLength50(Context context) {
        super(context);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
    }
}
