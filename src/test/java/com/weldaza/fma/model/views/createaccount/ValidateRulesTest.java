package com.weldaza.fma.model.views.createaccount;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The rules the account form's fields are checked with.
 */
public class ValidateRulesTest {

    private static boolean check(ValidateField<CreateAccountFieldInfo> rule, String value) {
        CreateAccountFieldInfo info = new CreateAccountFieldInfo();
        info.setValue(value);
        return rule.validate(info);
    }

    @Test
    public void requiredTextBoxesAndAgreement() {
        ValidateEmptyText required = new ValidateEmptyText();
        assertFalse(check(required, null));
        assertFalse(check(required, "   "));
        assertTrue(check(required, " Oakland "));

        // A box may be left unticked, but must have a value.
        assertTrue(check(new ValidateNull(), "false"));
        assertFalse(check(new ValidateNull(), null));

        assertTrue(check(new ValidateBoolean(), "true"));
        assertFalse(check(new ValidateBoolean(), "false"));
        assertFalse(check(new ValidateBoolean(), ""));
    }

    @Test
    public void birthDateMustBeARealPastDate() {
        ValidateBirthDate birthDate = new ValidateBirthDate();
        assertTrue(check(birthDate, "1990-04-12"));
        assertFalse(check(birthDate, ""));
        assertFalse(check(birthDate, "1990-02-30"));
        assertFalse(check(birthDate, "12/04/1990"));
        assertFalse(check(birthDate, "1990-04-12x"));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertFalse(check(birthDate, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.getTime())));
    }

    @Test
    public void emailAddressNeedsNameDomainAndTld() {
        ValidateTextEmail email = new ValidateTextEmail();
        assertTrue(check(email, "anna.kowalski@example.com"));
        assertTrue(check(email, " jonas+pilates@mail.example.co "));
        assertFalse(check(email, "anna.kowalski@example"));
        assertFalse(check(email, "anna kowalski@example.com"));
        assertFalse(check(email, "@example.com"));
        assertFalse(check(email, null));
    }
}
