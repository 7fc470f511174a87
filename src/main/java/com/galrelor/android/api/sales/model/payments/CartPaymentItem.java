package com.galrelor.android.api.sales.model.payments;

import java.math.BigDecimal;

/**
 * A payment applied to the cart: the method and the amount it consumes.
 */
public class CartPaymentItem {

    private long id;
    private PaymentMethod paymentMethod;
    private Consumption consumption;

    /**
     * The amount a payment takes from its method.
     */
    public static class Consumption {

        private BigDecimal amount;

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }
    }

    public long getId() {
        return id;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public Consumption getConsumption() {
        if (consumption == null) {
            consumption = new Consumption();
        }
        return consumption;
    }
}
