/*
 * Text field whose keyboard is set for person names and capitalises the first letter of each word;
 * the value is the text as entered.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.InputType;

/**
 * A name field: words start with a capital.
 */
public class CreateAccountFieldName extends CreateAccountFieldText {

    public CreateAccountFieldName(Context context) {
        super(context);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    }
}
