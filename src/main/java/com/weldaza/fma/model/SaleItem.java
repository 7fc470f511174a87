package com.weldaza.fma.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One line of a sale to the client: what was bought, when, for how much and how it was paid.
 */
public class SaleItem {

    private long id;
    private Date saleDate;
    private String description;
    private BigDecimal amount;
    private String payments;

    public Date getSaleDate() {
        return saleDate;
    }

    public String getDescription() {
        return description;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * How the sale was paid, e.g. "Visa 4242"; may be missing.
     */
    public String getPayments() {
        return payments;
    }
}
