package com.galrelor.android.api.sales.model.pos.catalog;

/**
 * A named value attached to a catalog item or payment method (for example a gift card's
 * "PurchasedInConsumerMode" or an exchange card's "Balance").
 */
public class ItemMetadataTemplate {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
