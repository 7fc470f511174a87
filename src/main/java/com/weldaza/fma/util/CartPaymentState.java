package com.weldaza.fma.util;

import com.galrelor.android.api.sales.model.payments.CartPaymentItem;
import com.galrelor.android.api.sales.model.payments.PaymentMethod;
import com.galrelor.android.api.sales.model.pos.cart.Cart;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * How a cart's total is split across payment methods. Read from a cart, it holds the payments the
 * cart already carries, as they are. Methods with a balance (gift cards, account credit, rewards)
 * take, in the order they were added, as much of the total as their balance covers; a selected
 * credit card takes what is left. Methods are kept in the order they were added.
 */
public class CartPaymentState {

    private BigDecimal total;
    private final LinkedHashMap<PaymentMethod, BigDecimal> paymentAmounts = new LinkedHashMap<>();
    private final boolean pendingPayment;

    /**
     * The state of the cart (null: an empty cart with nothing to pay).
     */
    public CartPaymentState(Cart cart) {
        total = cart == null ? BigDecimal.ZERO : cart.getTotal();
        CartPaymentItem[] payments = cart == null ? null : cart.getPayments();
        pendingPayment = payments != null && payments.length > 0;
        if (payments != null) {
            for (CartPaymentItem payment : payments) {
                if (payment.getPaymentMethod() != null) {
                    BigDecimal amount = payment.getConsumption().getAmount();
                    paymentAmounts.put(payment.getPaymentMethod(), amount == null ? BigDecimal.ZERO : amount);
                }
            }
        }
    }

    public BigDecimal getTotal() {
        return total;
    }

    /**
     * A new total (the cart changed): the amounts are split again.
     */
    public void setTotal(BigDecimal total) {
        this.total = total == null ? BigDecimal.ZERO : total;
        distribute();
    }

    /**
     * True when the cart already carried payments (from an earlier, unfinished checkout).
     */
    public boolean hasPendingPayment() {
        return pendingPayment;
    }

    public List<PaymentMethod> getSelectedMethods() {
        return new ArrayList<>(paymentAmounts.keySet());
    }

    /**
     * The amount each selected method pays, in the order they were added.
     */
    public Map<PaymentMethod, BigDecimal> getPaymentAmounts() {
        return new LinkedHashMap<>(paymentAmounts);
    }

    /**
     * The amount the method pays, or null when it is not selected.
     */
    public BigDecimal getAmountForMethod(PaymentMethod method) {
        return paymentAmounts.get(method);
    }

    public void addPaymentMethod(PaymentMethod method) {
        if (method != null && !paymentAmounts.containsKey(method)) {
            if (method.isCreditCard()) {
                removeCreditCards();
            }
            paymentAmounts.put(method, BigDecimal.ZERO);
            distribute();
        }
    }

    public void addPaymentMethods(List<PaymentMethod> methods) {
        for (PaymentMethod method : methods) {
            addPaymentMethod(method);
        }
    }

    public void removePaymentMethod(PaymentMethod method) {
        if (paymentAmounts.remove(method) != null) {
            distribute();
        }
    }

    /**
     * Removes every selected method of the type ("GiftCard", ...).
     */
    public void removePaymentMethodsOfType(String type) {
        boolean removed = false;
        for (Iterator<PaymentMethod> it = paymentAmounts.keySet().iterator(); it.hasNext(); ) {
            if (type.equalsIgnoreCase(it.next().getType())) {
                it.remove();
                removed = true;
            }
        }
        if (removed) {
            distribute();
        }
    }

    /**
     * Selects the card to pay the given amount. Only one card pays, so another selected card is
     * dropped.
     */
    public void selectMethod(PaymentMethod method, BigDecimal amount) {
        if (method.isCreditCard()) {
            removeCreditCards();
        }
        paymentAmounts.put(method, amount);
    }

    public void deselectMethod(PaymentMethod method) {
        paymentAmounts.remove(method);
    }

    private void removeCreditCards() {
        for (Iterator<PaymentMethod> it = paymentAmounts.keySet().iterator(); it.hasNext(); ) {
            if (it.next().isCreditCard()) {
                it.remove();
            }
        }
    }

    /**
     * Methods with a balance take what they can of the total in order (without a balance: all
     * that is left); a credit card takes the rest.
     */
    private void distribute() {
        BigDecimal remaining = total;
        for (Map.Entry<PaymentMethod, BigDecimal> entry : paymentAmounts.entrySet()) {
            PaymentMethod method = entry.getKey();
            if (!method.isCreditCard()) {
                BigDecimal balance = method.getBalance();
                BigDecimal amount = balance == null || balance.compareTo(remaining) > 0 ? remaining : balance;
                if (amount.signum() < 0) {
                    amount = BigDecimal.ZERO;
                }
                entry.setValue(amount);
                remaining = remaining.subtract(amount);
            }
        }
        for (Map.Entry<PaymentMethod, BigDecimal> entry : paymentAmounts.entrySet()) {
            if (entry.getKey().isCreditCard()) {
                entry.setValue(remaining.signum() > 0 ? remaining : BigDecimal.ZERO);
            }
        }
    }
}
