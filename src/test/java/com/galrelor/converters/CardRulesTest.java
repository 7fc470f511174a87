/*
 * Checks ValueUtils.isExpired against today's month and year. A card stays valid through its
 * expiry month, counts as expired once that year is over, and input that is not a number counts as
 * not expired.
 */
package com.galrelor.converters;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class CardRulesTest {

    @Test
    public void cardStaysValidThroughItsExpirationMonth() {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based while card months run from 1 to 12, hence the +1.
        String month = String.valueOf(now.get(Calendar.MONTH) + 1);
        String year = String.valueOf(now.get(Calendar.YEAR));
        assertFalse(ValueUtils.isExpired(month, year));
        assertTrue(ValueUtils.isExpired("12", String.valueOf(now.get(Calendar.YEAR) - 1)));
        assertFalse(ValueUtils.isExpired("1", String.valueOf(now.get(Calendar.YEAR) + 1)));
        assertFalse(ValueUtils.isExpired("x", "y"));
    }
}
