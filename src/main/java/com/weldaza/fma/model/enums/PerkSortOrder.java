/*
 * Gives each perk order a single comparator, built once for each constant.
 */
package com.weldaza.fma.model.enums;

import com.weldaza.fma.model.Perk;

import java.util.Comparator;

/**
 * Orders of perks by their point value.
 */
public enum PerkSortOrder {
    POINT_ASC((first, second) -> Integer.compare(first.getPoints(), second.getPoints())),
    /**
     * The arguments are swapped, so the perk worth most points comes first; Integer.compare cannot
     * overflow the way a subtraction could.
     */
    POINT_DESC((first, second) -> Integer.compare(second.getPoints(), first.getPoints()));

    private final Comparator<Perk> comparator;

    PerkSortOrder(Comparator<Perk> comparator) {
        this.comparator = comparator;
    }

    public Comparator<Perk> getComparator() {
        return comparator;
    }
}
