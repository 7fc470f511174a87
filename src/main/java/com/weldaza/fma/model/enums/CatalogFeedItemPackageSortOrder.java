/*
 * Turns a chosen listing order into a comparator over catalog entries that each hold either an
 * item or a package. Price, name and deal status come from the item when present, otherwise from
 * the package. DEALS_FIRST wraps another comparator so deals sort ahead of everything else.
 */
package com.weldaza.fma.model.enums;

import com.galrelor.android.api.sales.model.pos.catalog.CatalogItemOrPackageContainer;

import java.math.BigDecimal;
import java.util.Comparator;

/**
 * The orders the studio can list its catalog items and packages in. DEALS_FIRST puts deals
 * before the rest and keeps another order within each group.
 */
public enum CatalogFeedItemPackageSortOrder {
    PRICE_ASC, PRICE_DESC, NAME_ASC, DEALS_FIRST;

    public Comparator<CatalogItemOrPackageContainer> getComparator() {
        switch (this) {
            case PRICE_DESC:
                // The arguments are swapped, so the highest price comes first.
                return (a, b) -> price(b).compareTo(price(a));
            case NAME_ASC:
                return (a, b) -> name(a).compareToIgnoreCase(name(b));
            case DEALS_FIRST:
                // Without a given order, deals come first and each group is sorted by ascending
                // price.
                return getComparator(PRICE_ASC.getComparator());
            default:
                // Reached for PRICE_ASC.
                return (a, b) -> price(a).compareTo(price(b));
        }
    }

    /**
     * Deals first, then the given order (for DEALS_FIRST); the given order alone otherwise.
     */
    public Comparator<CatalogItemOrPackageContainer> getComparator(Comparator<CatalogItemOrPackageContainer> within) {
        if (this != DEALS_FIRST) {
            return within;
        }
        return (a, b) -> {
            // b before a puts deals first: for a deal a and a non-deal b, Boolean.compare(false,
            // true) gives -1, so a sorts ahead.
            int deal = Boolean.compare(isDeal(b), isDeal(a));
            return deal != 0 ? deal : within.compare(a, b);
        };
    }

    private static BigDecimal price(CatalogItemOrPackageContainer entry) {
        if (entry.getItem() != null) {
            return entry.getItem().getSalePrice();
        }
        // A contract package is priced by its autopay price, other packages by their discount
        // price.
        return entry.getPackage().isContract() ? entry.getPackage().getPricing().getAutopayPrice()
                : entry.getPackage().getPricing().getDiscountPrice();
    }

    private static String name(CatalogItemOrPackageContainer entry) {
        String name = entry.getItem() != null ? entry.getItem().getName() : entry.getPackage().getName();
        // A missing name counts as empty, so it sorts before any named entry and no null reaches
        // compareToIgnoreCase.
        return name == null ? "" : name;
    }

    private static boolean isDeal(CatalogItemOrPackageContainer entry) {
        return entry.getItem() != null ? entry.getItem().isDeal()
                : com.galrelor.domain.pos.util.CartItemUtil.isDeal(entry.getPackage());
    }
}
