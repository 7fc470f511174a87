package com.galrelor.domain.checkout;

/**
 * Card brands that CreditCardDetector tells apart.
 */
public enum CreditCardType {
    EXCHANGE, VISA, AMEX, MASTERCARD, DISCOVER, UNKNOWN
}
