/*
 * A stateless comparator for sorting lists of service categories.
 */
package com.weldaza.fma.model.helpers;

import com.galrelor.domain.ServiceCategory;

import java.util.Comparator;

/**
 * Orders service categories by name, ignoring case.
 */
public class ServiceCategoryComparator implements Comparator<ServiceCategory> {

    @Override
    public int compare(ServiceCategory a, ServiceCategory b) {
        // A missing name counts as empty, so unnamed categories sort first instead of throwing.
        String nameA = a.getName() == null ? "" : a.getName();
        String nameB = b.getName() == null ? "" : b.getName();
        return nameA.compareToIgnoreCase(nameB);
    }
}
