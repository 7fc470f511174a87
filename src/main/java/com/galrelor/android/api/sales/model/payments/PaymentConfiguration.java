package com.galrelor.android.api.sales.model.payments;

import java.util.ArrayList;
import java.util.List;

/**
 * The studio's payment settings for the sales service: which card brands it accepts, and the
 * payment methods the client may use (filled in by the app after loading them).
 */
public class PaymentConfiguration {

    private CreditCardRules creditCardRules;
    private ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();

    /**
     * The card rules of the studio.
     */
    public static class CreditCardRules {

        private String[] creditCardTypesAccepted;
        private boolean exchangeCardsAccepted;

        public String[] getCreditCardTypesAccepted() {
            return creditCardTypesAccepted;
        }

        public boolean isExchangeCardsAccepted() {
            return exchangeCardsAccepted;
        }
    }

    public CreditCardRules getCreditCardRules() {
        return creditCardRules;
    }

    public List<PaymentMethod> getPaymentMethods() {
        if (paymentMethods == null) {
            paymentMethods = new ArrayList<>();
        }
        return paymentMethods;
    }

    public void setPaymentMethods(List<PaymentMethod> paymentMethods) {
        this.paymentMethods = new ArrayList<>(paymentMethods);
    }

    public void addPaymentMethods(List<PaymentMethod> methods) {
        getPaymentMethods().addAll(methods);
    }

    /**
     * A card is accepted when its brand is in the accepted list (case-insensitive). Exchange
     * cards are accepted only for exchange users, and only when the studio takes them.
     */
    public boolean isCardAccepted(boolean isExchangeUser, PaymentMethod method) {
        if (method.isExchangeCard()) {
            return isExchangeUser && creditCardRules != null && creditCardRules.isExchangeCardsAccepted();
        }
        String brand = method.getCardType(true);
        if (creditCardRules == null || creditCardRules.getCreditCardTypesAccepted() == null || brand == null) {
            return false;
        }
        for (String accepted : creditCardRules.getCreditCardTypesAccepted()) {
            if (brand.equalsIgnoreCase(accepted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives each stored card the id of the client's billing-info entry with the same last four
     * digits and expiry, so a card can be deleted from the profile.
     */
    public void assignBillingInfoItemIds(BillingInfoItem[] items) {
        if (items == null) {
            return;
        }
        for (PaymentMethod method : getPaymentMethods()) {
            for (BillingInfoItem item : items) {
                if (method.isCreditCard() && item.getLastFour() != null
                        && item.getLastFour().equals(method.getCardLastFour())
                        && item.getExpMonth() == method.getExpirationMonth()
                        && String.valueOf(item.getExpYear()).equals(method.getExpirationYear())) {
                    method.setBillingInfoItemId(item.getId());
                }
            }
        }
    }
}
