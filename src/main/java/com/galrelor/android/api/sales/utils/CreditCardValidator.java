package com.galrelor.android.api.sales.utils;

import android.support.annotation.DrawableRes;

import com.galrelor.converters.CreditCardDetector;
import com.galrelor.converters.ValueUtils;
import com.galrelor.domain.checkout.CreditCardType;
import com.weldaza.hardcorepilates.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Card number checks for the point of sale: the brand of a number (through CreditCardDetector),
 * its Luhn check digit, the brand's id and icon, and the rounding of amounts paid by card.
 * Brand ids: 0 unknown, 1 Visa, 2 American Express, 3 MasterCard, 4 Discover, 5 Exchange.
 * Brand names are the ones the sales service uses in its accepted-card lists.
 */
public final class CreditCardValidator {

    public static final String VISA = "Visa";
    public static final String AMEX = "AmericanExpress";
    public static final String MASTERCARD = "MasterCard";
    public static final String DISCOVER = "Discover";
    public static final String EXCHANGE = "Exchange";

    private CreditCardValidator() {
    }

    /**
     * The brand id of a number of digits only. With detectExchange, a Visa number of the exchange
     * range (4036) gives 5; without it, such a number is a Visa (1).
     */
    public static int getCardType(String number, boolean detectExchange) {
        if (number == null) {
            return 0;
        }
        CreditCardType type = CreditCardDetector.detectCardType(number, !detectExchange);
        switch (type) {
            case VISA:
                return 1;
            case AMEX:
                return 2;
            case MASTERCARD:
                return 3;
            case DISCOVER:
                return 4;
            case EXCHANGE:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * The brand name of a number (see getCardType), or null for an unknown brand.
     */
    public static String getCardTypeName(String number, boolean detectExchange) {
        switch (getCardType(number, detectExchange)) {
            case 1:
                return VISA;
            case 2:
                return AMEX;
            case 3:
                return MASTERCARD;
            case 4:
                return DISCOVER;
            case 5:
                return EXCHANGE;
            default:
                return null;
        }
    }

    /**
     * The brand id of a brand name, ignoring case and spaces ("American Express", "Amex" and
     * "AmericanExpress" are one brand); 0 for null or an unknown name.
     */
    public static int getCardTypeId(String cardType) {
        if (cardType == null) {
            return 0;
        }
        String name = cardType.replace(" ", "").toLowerCase(java.util.Locale.US);
        switch (name) {
            case "visa":
                return 1;
            case "americanexpress":
            case "amex":
                return 2;
            case "mastercard":
                return 3;
            case "discover":
                return 4;
            case "exchange":
                return 5;
            default:
                return 0;
        }
    }

    /**
     * True when the number is 12 to 19 digits and its last digit is the Luhn check digit of the
     * others.
     */
    public static boolean isValidNumber(String number) {
        if (number == null || !number.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    /**
     * The small icon of a brand name; the plain card icon for an unknown brand.
     */
    @DrawableRes
    public static int iconForCardType(String cardType) {
        switch (getCardTypeId(cardType)) {
            case 1:
                return R.drawable.cc_visa_sm;
            case 2:
                return R.drawable.cc_amex_sm;
            case 3:
                return R.drawable.cc_mc_sm;
            case 4:
                return R.drawable.cc_disc_sm;
            default:
                return R.drawable.ic_mb_card_small;
        }
    }

    /**
     * The amount at the given number of decimal places, rounding halves to the even neighbour as
     * ValueUtils does; null stays null.
     */
    public static BigDecimal round(BigDecimal amount, int places) {
        return amount == null ? null : amount.setScale(places, RoundingMode.HALF_EVEN);
    }

    /**
     * A gift card's balance as it is stored on the device: rounded to the cent (see round).
     */
    public static double toGiftCardBalance(BigDecimal balance) {
        return balance == null ? 0 : ValueUtils.roundHalfEven(balance.doubleValue(), 2);
    }

    /**
     * An amount as a double; 0 for null.
     */
    public static double toDouble(BigDecimal amount) {
        return amount == null ? 0 : amount.doubleValue();
    }
}
