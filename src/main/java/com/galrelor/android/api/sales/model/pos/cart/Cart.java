package com.galrelor.android.api.sales.model.pos.cart;

import com.galrelor.android.api.sales.model.payments.CartPaymentItem;
import com.galrelor.android.api.sales.model.pos.packages.CartPackage;

import java.math.BigDecimal;

/**
 * The client's shopping cart at the sales service: what is in it, the discounts and payments
 * applied, the totals the service computed, and where it is in checkout.
 */
public class Cart {

    /**
     * The checkout states of a cart.
     */
    public enum State {
        Active, Locked, OrderCreated, Creating, Created, Finalized, Abandoned, OrderProcessingFailed
    }

    private long id;
    private State state;
    private CartItem[] items;
    private CartPackage[] packages;
    private CartDiscountItem[] discounts;
    private CartPaymentItem[] payments;
    private BigDecimal subTotal;
    private BigDecimal discountTotal;
    private BigDecimal taxTotal;
    private BigDecimal total;

    public long getId() {
        return id;
    }

    public State getState() {
        return state;
    }

    public CartItem[] getItems() {
        return items;
    }

    public CartPackage[] getPackages() {
        return packages;
    }

    public CartDiscountItem[] getDiscounts() {
        return discounts;
    }

    public CartPaymentItem[] getPayments() {
        return payments;
    }

    public BigDecimal getSubTotal() {
        return subTotal == null ? BigDecimal.ZERO : subTotal;
    }

    public BigDecimal getDiscountTotal() {
        return discountTotal == null ? BigDecimal.ZERO : discountTotal;
    }

    public BigDecimal getTaxTotal() {
        return taxTotal == null ? BigDecimal.ZERO : taxTotal;
    }

    public BigDecimal getTotal() {
        return total == null ? BigDecimal.ZERO : total;
    }
}
