package com.weldaza.fma.model;

/**
 * An alert the studio raises for its clients, such as billing information being required (type
 * "BillingInfoRequired").
 */
public class ClientAlert {

    private String type;

    public String getType() {
        return type;
    }
}
