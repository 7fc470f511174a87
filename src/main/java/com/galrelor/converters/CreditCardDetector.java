/*
 * Sorts a card number string into a CreditCardType by testing it against a regular expression for
 * each brand's prefix and length, in a fixed order.
 */
package com.galrelor.converters;

import com.galrelor.domain.checkout.CreditCardType;

public class CreditCardDetector {
    public static CreditCardType detectCardType(String cardNumber, boolean excludeExchange) {
        // Exchange pattern (Visa numbers with the 4036 prefix)
        String exchangePattern = "^4036[0-9]{12}(?:[0-9]{3})?$";

        // Visa pattern.  Length 16 or 19
        String visaPattern = "^4[0-9]{15}(?:[0-9]{3})?$";

        // AMEX pattern.  Length 15
        String amexPattern = "^3[47][0-9]{13}$";

        // MasterCard pattern.  Length 16
        String masterCardPattern = "^5[1-5][0-9]{14}$";

        // Discover card pattern.  Length 16
        String discoverPattern = "^6(?:011|5[0-9]{2})[0-9]{12}$";

        // Tested before Visa because every 4036 number also matches the Visa pattern; with
        // excludeExchange true such a number falls through and returns VISA. String.matches needs
        // the whole string to fit, so spaces or dashes give UNKNOWN, and a null cardNumber throws
        // NullPointerException.
        if (cardNumber.matches(exchangePattern) && !excludeExchange) {
            return CreditCardType.EXCHANGE;
        } else if (cardNumber.matches(visaPattern)) {
            return CreditCardType.VISA;
        } else if (cardNumber.matches(amexPattern)) {
            return CreditCardType.AMEX;
        } else if (cardNumber.matches(masterCardPattern)) {
            return CreditCardType.MASTERCARD;
        } else if (cardNumber.matches(discoverPattern)) {
            return CreditCardType.DISCOVER;
        }
        // Reached for any number no pattern accepts, for example a 16-digit number beginning with
        // 2.
        return CreditCardType.UNKNOWN;
    }
}
