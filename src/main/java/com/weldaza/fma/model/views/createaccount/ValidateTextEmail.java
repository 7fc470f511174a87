/*
 * Checks a create-account field as an e-mail address by matching its trimmed value against one
 * compiled pattern; a null value fails before any matching.
 */
package com.weldaza.fma.model.views.createaccount;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;

import java.util.regex.Pattern;

/**
 * An e-mail address: name@domain.tld, without blanks.
 */
public class ValidateTextEmail implements ValidateField<CreateAccountFieldInfo> {

    private static final Pattern EMAIL = Pattern.compile(
            "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
                    + "@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");

    @Override
    public boolean validate(CreateAccountFieldInfo field) {
        return field.getValue() != null && EMAIL.matcher(field.getValue().trim()).matches();
    }
}
