package com.weldaza.fma.model.helpers;

import com.weldaza.fma.model.Staff;

import java.util.Comparator;

/**
 * Orders staff members as the studio lists them (their sort order, those without one last), then
 * by name.
 */
public class StaffSortOrderComparator implements Comparator<Staff> {

    @Override
    public int compare(Staff a, Staff b) {
        int orderA = a.getSortOrder() == null ? Integer.MAX_VALUE : a.getSortOrder();
        int orderB = b.getSortOrder() == null ? Integer.MAX_VALUE : b.getSortOrder();
        if (orderA != orderB) {
            return orderA < orderB ? -1 : 1;
        }
        String nameA = a.getName() == null ? "" : a.getName();
        String nameB = b.getName() == null ? "" : b.getName();
        return nameA.compareToIgnoreCase(nameB);
    }
}
