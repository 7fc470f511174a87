/*
 * Small numeric and date helpers: half-even rounding of doubles and a card expiry check against
 * the current calendar month.
 */
package com.galrelor.converters;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;

public class ValueUtils
{
    /**
     * Goes through BigDecimal.valueOf, which uses the double's shortest decimal text, so 2.675 at
     * 2 places gives 2.68 (7 is odd, so it rounds up) and 2.665 gives 2.66; a negative
     * decimalCount throws.
     */
    public static double roundHalfEven(double value, int decimalCount)
    {
        if (decimalCount < 0)
        {
            throw new IllegalArgumentException();
        }

        return BigDecimal.valueOf(value).setScale(decimalCount, RoundingMode.HALF_EVEN).doubleValue();
    }

    public static boolean isExpired(String expirationMonth, String expirationYear)
    {
        try {
            Calendar c = Calendar.getInstance();
            int currentYear = c.get(Calendar.YEAR);
            int thisYear = Integer.parseInt(expirationYear);

            if (currentYear <= thisYear)
            {
                // A card stays valid through its whole expiry month. The year must be four digits
                // to compare with Calendar.YEAR, so "25" counts as past and the card as expired.
                if (currentYear < thisYear || (currentYear == thisYear && (c.get(Calendar.MONTH) + 1) <= Integer.parseInt(expirationMonth)))
                    return false;
                return true;
            }

            // class index = intValue - 1 ( janurary = 1  & calendar class month_: janurary = 0)
            return true;
        }
        catch (NumberFormatException exception) { /* Do Nothing*/}

        // Reached only when parsing fails, including a null or non-numeric year or month, so
        // unreadable input counts as not expired.
        return false;
    }

}
