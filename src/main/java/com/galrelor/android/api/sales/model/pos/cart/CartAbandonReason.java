package com.galrelor.android.api.sales.model.pos.cart;

/**
 * Why a cart is abandoned; the app abandons its old cart before starting a new purchase.
 */
public class CartAbandonReason {

    private String reason = "NewPurchase";
}
