package com.weldaza.fma.model;

import java.util.Comparator;
import java.util.List;

/**
 * The classes of a date range (GetClasses).
 */
public class GetClassesResponse extends BaseMindBodyResponse {

    private List<ClassData> classes;

    public List<ClassData> getClasses() {
        return classes;
    }

    /**
     * Earliest start first.
     */
    public static Comparator<ClassData> getClassDataComparatorByDate() {
        return (first, second) -> first.getStartDateTime().compareTo(second.getStartDateTime());
    }
}
