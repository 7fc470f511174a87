package com.weldaza.fma.model.enums;

import com.weldaza.fma.model.PKVVoucher;

import java.util.Comparator;

/**
 * Orders of rewards vouchers.
 */
public enum PKVVoucherSortOrder {
    /**
     * The voucher that expires first comes first; vouchers without an expiry date come last.
     */
    EXP_DATE_ASC(Comparator.comparing(PKVVoucher::getExpirationDate,
            Comparator.nullsLast(Comparator.naturalOrder())));

    private final Comparator<PKVVoucher> comparator;

    PKVVoucherSortOrder(Comparator<PKVVoucher> comparator) {
        this.comparator = comparator;
    }

    public Comparator<PKVVoucher> getComparator() {
        return comparator;
    }
}
