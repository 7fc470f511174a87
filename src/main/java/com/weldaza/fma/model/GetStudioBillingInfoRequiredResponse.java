package com.weldaza.fma.model;

import java.util.List;

/**
 * The studio's client alerts, such as billing information being required.
 */
public class GetStudioBillingInfoRequiredResponse {

    private List<ClientAlert> clientAlerts;

    public List<ClientAlert> getClientAlerts() {
        return clientAlerts;
    }
}
