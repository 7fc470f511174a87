package com.weldaza.fma.model;

import java.util.Comparator;
import java.util.List;

/**
 * The client's pricing options (client services) active in a date window.
 */
public class GetClientServicesResponse extends BaseMindBodyResponse {

    private List<ClientService> clientServices;

    public List<ClientService> getClientServices() {
        return clientServices;
    }

    /**
     * Orders pricing options by the date they became active, earliest first; those without a date
     * come last.
     */
    public static Comparator<ClientService> getSaleItemComparatorByDate() {
        return (first, second) -> {
            if (first.getActiveDate() == null) {
                return second.getActiveDate() == null ? 0 : 1;
            }
            if (second.getActiveDate() == null) {
                return -1;
            }
            return first.getActiveDate().compareTo(second.getActiveDate());
        };
    }
}
