package com.weldaza.fma.model;

import java.util.List;

/**
 * The rewards service's reply to a perks request: the studio's perks.
 */
public class PKVGetPerksResponse {

    private boolean success;
    private List<Perk> perks;

    public boolean isSuccess() {
        return success;
    }

    public List<Perk> getPerks() {
        return perks;
    }
}
