package com.galrelor.android.api.sales.model.pos.cart;

import com.galrelor.android.api.sales.model.pos.catalog.CatalogItem;

import java.math.BigDecimal;

/**
 * A catalog item in the cart, with its price there.
 */
public class CartItem {

    private long id;
    private CatalogItem item;
    private BigDecimal total;

    public CatalogItem getItem() {
        return item;
    }

    public BigDecimal getTotal() {
        return total == null ? BigDecimal.ZERO : total;
    }
}
