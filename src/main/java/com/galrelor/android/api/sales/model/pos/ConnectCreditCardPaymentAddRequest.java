/*
 * Holds the details of a new card, set once by the constructor and only read afterwards, since the
 * class has no setters. SalesApi.addCreditCard serializes it as the body of its POST.
 */
package com.galrelor.android.api.sales.model.pos;

import com.galrelor.android.api.sales.model.payments.BillingInfo;

/**
 * Body of storing a new credit card as a payment method of the client. A temporarily stored
 * card serves one checkout and is not kept.
 */
public class ConnectCreditCardPaymentAddRequest {

    private String cardNumber;
    private String cardType;
    private int expirationMonth;
    /**
     * The expiry year is an int here, whereas the PaymentMethod the service returns holds it as a
     * String.
     */
    private int expirationYear;
    private BillingInfo billingInfo;
    /**
     * Sent as an explicit flag, while PaymentMethod.isExchangeCard works it out from the card type
     * instead.
     */
    private boolean exchangeCard;
    private boolean temporarilyStore;

    /**
     * Stores every argument exactly as given, with no checks on the number, type or expiry range.
     */
    public ConnectCreditCardPaymentAddRequest(String cardNumber, String cardType, int expirationMonth,
                                              int expirationYear, BillingInfo billingInfo,
                                              boolean exchangeCard, boolean temporarilyStore) {
        this.cardNumber = cardNumber;
        this.cardType = cardType;
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
        this.billingInfo = billingInfo;
        this.exchangeCard = exchangeCard;
        this.temporarilyStore = temporarilyStore;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardType() {
        return cardType;
    }

    public int getExpirationMonth() {
        return expirationMonth;
    }

    public int getExpirationYear() {
        return expirationYear;
    }

    public BillingInfo getBillingInfo() {
        return billingInfo;
    }

    public boolean isExchangeCard() {
        return exchangeCard;
    }

    public boolean isTemporarilyStore() {
        return temporarilyStore;
    }
}
