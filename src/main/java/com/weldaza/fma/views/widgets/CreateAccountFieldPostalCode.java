/*
 * Text field set for postal address input, with every letter capitalised as it is typed; the base
 * text field stores the entered text.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.InputType;

/**
 * A postal code field: letters are capitals.
 */
public class CreateAccountFieldPostalCode extends CreateAccountFieldText {

    public CreateAccountFieldPostalCode(Context context) {
        super(context);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    }
}
