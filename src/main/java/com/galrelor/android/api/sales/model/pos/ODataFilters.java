package com.galrelor.android.api.sales.model.pos;

import java.util.ArrayList;
import java.util.List;

/**
 * An OData $filter for a catalog feed: field comparisons (FilterPair) and groups of them
 * (FilterGrouping), all of which must hold. For example
 * {@code (ItemType eq 'Package' and HasContract eq true) and UsedAtLocationId eq 1}.
 */
public class ODataFilters {

    /**
     * How the filters of a group are joined.
     */
    public enum Operator {
        AND("and");

        private final String keyword;

        Operator(String keyword) {
            this.keyword = keyword;
        }

        public String getKeyword() {
            return keyword;
        }
    }

    /**
     * The comparison of a field with a value.
     */
    public enum FilterType {
        EQ("eq");

        private final String keyword;

        FilterType(String keyword) {
            this.keyword = keyword;
        }

        public String getKeyword() {
            return keyword;
        }
    }

    /**
     * A part of a filter that writes itself as OData.
     */
    public interface Filter {

        /**
         * The field the filter compares, or null for a group.
         */
        String getField();

        String toODataString();
    }

    private final List<Filter> filters = new ArrayList<>();

    /**
     * Adds the filter, or replaces the one on the same field.
     */
    public void addOrSet(Filter filter) {
        for (int i = 0; i < filters.size(); i++) {
            String field = filters.get(i).getField();
            if (field != null && field.equals(filter.getField())) {
                filters.set(i, filter);
                return;
            }
        }
        filters.add(filter);
    }

    /**
     * The $filter text; empty when there are no filters.
     */
    public String toODataString() {
        StringBuilder out = new StringBuilder();
        for (Filter filter : filters) {
            if (out.length() > 0) {
                out.append(' ').append(Operator.AND.getKeyword()).append(' ');
            }
            out.append(filter.toODataString());
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return toODataString();
    }
}
