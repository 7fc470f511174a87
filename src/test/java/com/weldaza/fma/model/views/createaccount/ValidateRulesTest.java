/*
 * Checks the account form's validation rules one value at a time, outside any screen. Each rule is
 * fed a fresh field-info object holding only the value under test.
 */
package com.weldaza.fma.model.views.createaccount;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;

import org.junit.Test;

/**
 * The rules the account form's fields are checked with, in the cases the form's tests do not walk.
 */
public class ValidateRulesTest {

    private static boolean check(ValidateField<CreateAccountFieldInfo> rule, String value) {
        CreateAccountFieldInfo info = new CreateAccountFieldInfo();
        info.setValue(value);
        return rule.validate(info);
    }

    @Test
    public void anOptionalBoxMayBeUntickedButMustHaveAValueAndNoAddressIsNoEmail() {
        // An unticked box, given as "false", passes the null check, while a missing value fails it
        // and is no valid email either.
        assertTrue(check(new ValidateNull(), "false"));
        assertFalse(check(new ValidateNull(), null));
        assertFalse(check(new ValidateTextEmail(), null));
    }

    @Test
    public void birthDateMustBeARealDateWithNothingAfterIt() {
        // February 30 is not a real date, and trailing characters after a valid date are rejected
        // too.
        assertFalse(check(new ValidateBirthDate(), "1990-02-30"));
        assertFalse(check(new ValidateBirthDate(), "1990-04-12x"));
    }
}
