/*
 * Holds referral type names; the list starts empty, so one never set reads as empty, not null.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The referral types the studio offers.
 */
public class GetClientReferralTypesResponse extends BaseMindBodyResponse {

    private List<String> clientReferralTypes = new ArrayList<>();

    public List<String> getClientReferralTypes() {
        return clientReferralTypes;
    }
}
