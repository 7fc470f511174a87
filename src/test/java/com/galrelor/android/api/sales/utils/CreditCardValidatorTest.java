/*
 * Pins down the static card rules with known test numbers. getCardType returns numeric brand ids,
 * and a 4036 Visa number counts as an exchange card only when the flag is true. The name lookups
 * map brand names in any case or spacing to ids and icons. The Luhn checksum is checked against
 * single wrong digits and malformed input, and amounts are rounded half to even. The expiry rules
 * are checked in CardRulesTest.
 */
package com.galrelor.android.api.sales.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrelor.converters.ValueUtils;
import com.weldaza.hardcorepilates.R;

import org.junit.Test;

import java.math.BigDecimal;

/**
 * The card rules the payment screens rest on: brand detection, the Luhn check and the rounding of
 * amounts (expiry: CardRulesTest).
 */
public class CreditCardValidatorTest {

    @Test
    public void detectsBrandsAndTellsExchangeCardsApartOnlyWhenAsked() {
        // Ids used here: 1 is Visa and 2 is AmericanExpress, as the name checks below confirm, and
        // 3 is the MasterCard id that getCardTypeId returns; 0 means unknown.
        assertEquals(1, CreditCardValidator.getCardType("4111111111111111", true));
        assertEquals(2, CreditCardValidator.getCardType("378282246310005", true));
        assertEquals(3, CreditCardValidator.getCardType("5555555555554444", true));
        assertEquals(4, CreditCardValidator.getCardType("6011111111111117", true));
        assertEquals(0, CreditCardValidator.getCardType("1234567812345678", true));
        // A Visa prefix with only twelve digits gives 0, so the length counts as well as the
        // prefix.
        assertEquals(0, CreditCardValidator.getCardType("411111111111", true));

        // An exchange number is a Visa number of the 4036 range.
        assertEquals(5, CreditCardValidator.getCardType("4036000000000001", true));
        // With the flag false, the same number falls back to plain Visa, id 1.
        assertEquals(1, CreditCardValidator.getCardType("4036000000000001", false));
        assertEquals("Visa", CreditCardValidator.getCardTypeName("4036000000000001", false));
        assertEquals("AmericanExpress", CreditCardValidator.getCardTypeName("378282246310005", false));
        assertNull(CreditCardValidator.getCardTypeName("9999999999999999", false));

        // Names as the configuration and the stored cards spell them, in any case or spacing.
        assertEquals(2, CreditCardValidator.getCardTypeId("American Express"));
        assertEquals(3, CreditCardValidator.getCardTypeId("mastercard"));
        // A null name maps to 0 instead of throwing.
        assertEquals(0, CreditCardValidator.getCardTypeId(null));
        assertEquals(R.drawable.cc_visa_sm, CreditCardValidator.iconForCardType("VISA"));
        // A name without an icon of its own falls back to the generic card icon.
        assertEquals(R.drawable.ic_mb_card_small, CreditCardValidator.iconForCardType("Diners"));
    }

    @Test
    public void luhnCheckRefusesAnyOneWrongDigit() {
        // For 4111111111111111, doubling every second digit from the right gives 8 from the 4 plus
        // 2 for each of seven 1s, which is 22, and the eight undoubled 1s add 8, for a total of
        // 30, a multiple of 10.
        assertTrue(CreditCardValidator.isValidNumber("4111111111111111"));
        assertTrue(CreditCardValidator.isValidNumber("378282246310005"));
        assertTrue(CreditCardValidator.isValidNumber("6011111111111117"));
        // Changing the last digit makes the sum 31. Changing the second digit from the right to 2
        // doubles to 4 instead of 2, making 32.
        assertFalse(CreditCardValidator.isValidNumber("4111111111111112"));
        assertFalse(CreditCardValidator.isValidNumber("4111111111111121"));
        assertFalse(CreditCardValidator.isValidNumber("4111 1111 1111 1111"));
        // Seven zeros sum to 0 under Luhn yet are refused, so more than the checksum is checked.
        assertFalse(CreditCardValidator.isValidNumber("0000000"));
        assertFalse(CreditCardValidator.isValidNumber(""));
        assertFalse(CreditCardValidator.isValidNumber(null));
    }

    @Test
    public void amountsRoundHalfToEven() {
        // Half-even rounding moves a tie to the even neighbour: 2.665 becomes 2.66 and 2.675
        // becomes 2.68.
        assertEquals(new BigDecimal("2.66"), CreditCardValidator.round(new BigDecimal("2.665"), 2));
        assertEquals(new BigDecimal("2.68"), CreditCardValidator.round(new BigDecimal("2.675"), 2));
        // BigDecimal equality compares scale, so the result must carry exactly two decimals,
        // 10.00.
        assertEquals(new BigDecimal("10.00"), CreditCardValidator.round(new BigDecimal("10"), 2));
        assertEquals(12.34, CreditCardValidator.toGiftCardBalance(new BigDecimal("12.345")), 0);
        assertEquals(2.66, ValueUtils.roundHalfEven(2.665, 2), 0);
    }
}
