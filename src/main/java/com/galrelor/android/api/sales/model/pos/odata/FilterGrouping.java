/*
 * Joins the added filters, which may be groupings themselves, into one parenthesised OData
 * expression in the order they were added, with the operator's keyword between each pair.
 */
package com.galrelor.android.api.sales.model.pos.odata;

import com.galrelor.android.api.sales.model.pos.ODataFilters;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters joined by one operator and written in parentheses.
 */
public class FilterGrouping implements ODataFilters.Filter {

    private final ODataFilters.Operator operator;
    private final List<ODataFilters.Filter> filters = new ArrayList<>();

    public FilterGrouping(ODataFilters.Operator operator) {
        this.operator = operator;
    }

    public void add(ODataFilters.Filter filter) {
        filters.add(filter);
    }

    @Override
    public String getField() {
        return null;
    }

    @Override
    public String toODataString() {
        StringBuilder out = new StringBuilder("(");
        for (ODataFilters.Filter filter : filters) {
            // Length 1 means only "(" has been written, so no keyword comes before the first
            // filter; with no filters the result is "()".
            if (out.length() > 1) {
                out.append(' ').append(operator.getKeyword()).append(' ');
            }
            out.append(filter.toODataString());
        }
        return out.append(')').toString();
    }
}
