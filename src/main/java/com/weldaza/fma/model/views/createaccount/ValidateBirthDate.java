/*
 * Checks a create-account field as a birth date: the trimmed value must parse strictly as
 * yyyy-MM-dd, be used up entirely, and fall before the current moment.
 */
package com.weldaza.fma.model.views.createaccount;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A birth date: a real date in the form yyyy-MM-dd, before today.
 */
public class ValidateBirthDate implements ValidateField<CreateAccountFieldInfo> {

    @Override
    public boolean validate(CreateAccountFieldInfo field) {
        String value = field.getValue();
        if (value == null) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Strict parsing rejects impossible dates such as 2021-02-30 instead of rolling them into
        // March.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(value.trim(), position);
        // Parsing stops at the first unusable character, so "1990-05-12x" gives a date at index 10
        // against length 11 and fails.
        if (date == null || position.getIndex() != value.trim().length()) {
            return false;
        }
        return date.before(new Date());
    }
}
