package com.galrelor.domain.pos.util;

import com.galrelor.android.api.sales.model.payments.PaymentMethod;
import com.galrelor.android.api.sales.model.pos.catalog.CatalogFeedResponse;
import com.galrelor.android.api.sales.model.pos.catalog.CatalogItemOrPackageContainer;
import com.galrelor.android.api.sales.model.pos.packages.CatalogPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for catalog entries and stored cards at the point of sale.
 */
public final class CartItemUtil {

    private CartItemUtil() {
    }

    /**
     * The entries of a feed page; none for a null page.
     */
    public static List<CatalogItemOrPackageContainer> getListFromCatalogFeedResponse(CatalogFeedResponse response) {
        List<CatalogItemOrPackageContainer> list = new ArrayList<>();
        if (response != null) {
            for (CatalogItemOrPackageContainer entry : response.getItems()) {
                if (entry != null && (entry.getItem() != null || entry.getPackage() != null)) {
                    list.add(entry);
                }
            }
        }
        return list;
    }

    /**
     * A package is a deal when it sells for less than its items' regular price.
     */
    public static boolean isDeal(CatalogPackage catalogPackage) {
        return catalogPackage.getPricing().getDiscountPrice()
                .compareTo(catalogPackage.getPricing().getRetailPrice()) < 0;
    }

    /**
     * True for the card on file with the studio (the client's profile card), which the studio
     * marks with the value "SubscriberCard" = "True".
     */
    public static boolean isSubscriberCard(PaymentMethod method) {
        return method != null && method.isCreditCard()
                && "True".equalsIgnoreCase(method.getValueFromGiftCardTemplate("SubscriberCard"));
    }
}
