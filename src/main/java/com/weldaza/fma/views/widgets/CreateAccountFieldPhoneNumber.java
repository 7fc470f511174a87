/*
 * Text field whose input type asks for the phone keypad; the base text field stores what is
 * entered.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.InputType;

/**
 * A phone number field.
 */
public class CreateAccountFieldPhoneNumber extends CreateAccountFieldText {

    public CreateAccountFieldPhoneNumber(Context context) {
        super(context);
        setInputType(InputType.TYPE_CLASS_PHONE);
    }
}
