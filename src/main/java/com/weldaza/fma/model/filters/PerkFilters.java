package com.weldaza.fma.model.filters;

import com.weldaza.fma.model.Perk;

import java.util.Locale;

/**
 * Tests on perks used to pick out or drop perks from the rewards service's list.
 */
public final class PerkFilters {

    private static final String REFER_A_FRIEND = "refer a friend";

    private PerkFilters() {
    }

    /**
     * True for the refer-a-friend perk, whatever the title's case and punctuation
     * ("Refer a Friend", "Refer-a-friend").
     */
    public static boolean filterByTitleReferAFriend(Perk perk) {
        if (perk.getTitle() == null) {
            return false;
        }
        String title = perk.getTitle().toLowerCase(Locale.US).replaceAll("[^a-z]+", " ").trim();
        return title.contains(REFER_A_FRIEND);
    }

    /**
     * True for a perk that is not to be shown because of its value: one worth no points.
     */
    public static boolean filterValues(Perk perk) {
        return perk.getPoints() <= 0;
    }
}
