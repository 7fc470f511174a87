package com.galrelor.android.api.sales.model.payments;

import com.galrelor.android.api.sales.model.pos.catalog.ItemMetadataTemplate;
import com.galrelor.converters.ValueUtils;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * A way to pay offered by the sales service: a stored credit card (identified by its token), a
 * gift card (by its number, the external id), the client's account credit or rewards. Balances
 * are null for methods without a limit, such as credit cards.
 */
public class PaymentMethod {

    public static final String TYPE_CREDIT_CARD = "CreditCard";
    public static final String TYPE_GIFT_CARD = "GiftCard";
    public static final String TYPE_ACCOUNT = "Account";
    public static final String TYPE_REWARDS = "Rewards";

    private String type;
    private String token;
    private String externalId;
    private String cardType;
    private String cardLastFour;
    private int expirationMonth;
    private String expirationYear;
    private BigDecimal balance;
    private BigDecimal minimumConsumptionAmount;
    private ItemMetadataTemplate[] templates;
    private long billingInfoItemId;

    public String getType() {
        return type;
    }

    public String getToken() {
        return token;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getCardLastFour() {
        return cardLastFour;
    }

    public int getExpirationMonth() {
        return expirationMonth;
    }

    public String getExpirationYear() {
        return expirationYear;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public BigDecimal getMinimumConsumptionAmount() {
        return minimumConsumptionAmount;
    }

    public ItemMetadataTemplate[] getTemplates() {
        return templates == null ? new ItemMetadataTemplate[0] : templates;
    }

    public long getBillingInfoItemId() {
        return billingInfoItemId;
    }

    public void setBillingInfoItemId(long billingInfoItemId) {
        this.billingInfoItemId = billingInfoItemId;
    }

    public boolean isCreditCard() {
        return TYPE_CREDIT_CARD.equalsIgnoreCase(type);
    }

    public boolean isGiftCard() {
        return TYPE_GIFT_CARD.equalsIgnoreCase(type);
    }

    public boolean isAccount() {
        return TYPE_ACCOUNT.equalsIgnoreCase(type);
    }

    public boolean isRewards() {
        return TYPE_REWARDS.equalsIgnoreCase(type);
    }

    /**
     * An exchange card is a credit card of the exchange brand.
     */
    public boolean isExchangeCard() {
        return isCreditCard() && "Exchange".equalsIgnoreCase(cardType);
    }

    /**
     * The card brand name ("Visa", "MasterCard", "AmericanExpress", "Discover", "Exchange"). With
     * excludeExchange an exchange card reports the brand it runs on, Visa.
     */
    public String getCardType(boolean excludeExchange) {
        if (excludeExchange && isExchangeCard()) {
            return "Visa";
        }
        return cardType;
    }

    /**
     * A card is usable through the whole month it expires in; methods without a date never
     * expire.
     */
    public boolean isExpired() {
        if (expirationYear == null || expirationMonth == 0) {
            return false;
        }
        return ValueUtils.isExpired(String.valueOf(expirationMonth), expirationYear);
    }

    /**
     * The token of a card, the number of a gift card, the type of any other method.
     */
    public String getUniqueIdentifier() {
        if (token != null) {
            return token;
        }
        if (externalId != null) {
            return externalId;
        }
        return type;
    }

    /**
     * The value of the named template of this method, or null when it has none.
     */
    public String getValueFromGiftCardTemplate(String name) {
        for (ItemMetadataTemplate template : getTemplates()) {
            if (template != null && name.equalsIgnoreCase(template.getName())) {
                return template.getValue();
            }
        }
        return null;
    }

    /**
     * Two instances are the same method when type and identifier match, so a method read from a
     * cart payment finds its twin in the list of offered methods.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PaymentMethod)) {
            return false;
        }
        PaymentMethod other = (PaymentMethod) o;
        return key().equals(other.key());
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }

    private String key() {
        String id = getUniqueIdentifier();
        return (type == null ? "" : type.toLowerCase(Locale.US)) + ":" + (id == null ? "" : id.toLowerCase(Locale.US));
    }
}
