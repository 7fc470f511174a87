package com.weldaza.fma.model;

import java.util.Comparator;
import java.util.List;

/**
 * The client's purchases (sale lines) in a date window.
 */
public class GetPurchasesResponse extends BaseMindBodyResponse {

    private List<SaleItem> saleItems;

    public List<SaleItem> getSaleItems() {
        return saleItems;
    }

    /**
     * Orders sale lines by sale date, earliest first; lines without a date come last.
     */
    public static Comparator<SaleItem> getSaleItemComparatorByDate() {
        return (first, second) -> {
            if (first.getSaleDate() == null) {
                return second.getSaleDate() == null ? 0 : 1;
            }
            if (second.getSaleDate() == null) {
                return -1;
            }
            return first.getSaleDate().compareTo(second.getSaleDate());
        };
    }
}
