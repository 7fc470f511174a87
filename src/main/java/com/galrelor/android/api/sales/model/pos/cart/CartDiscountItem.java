package com.galrelor.android.api.sales.model.pos.cart;

import java.math.BigDecimal;

/**
 * A discount applied to the cart, such as a promotion code, and the amount it takes off.
 */
public class CartDiscountItem {

    private long id;
    private CatalogDiscountItem catalogDiscountItem;
    private BigDecimal amount;

    /**
     * The discount as the catalog defines it: its kind ("PromotionCode", ...) and code.
     */
    public static class CatalogDiscountItem {

        private String discountType;
        private String code;

        public String getDiscountType() {
            return discountType;
        }

        public String getCode() {
            return code;
        }
    }

    public long getId() {
        return id;
    }

    public CatalogDiscountItem getCatalogDiscountItem() {
        return catalogDiscountItem;
    }
}
