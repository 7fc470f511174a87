package com.galrelor.android.api.sales.model.pos.odata;

import com.galrelor.android.api.sales.model.pos.ODataFilters;

/**
 * One OData comparison, such as {@code ServiceCategoryId eq 3}. Strings are quoted (with
 * embedded quotes doubled); numbers and booleans are written as they are.
 */
public class FilterPair implements ODataFilters.Filter {

    private final String field;
    private final ODataFilters.FilterType type;
    private final Object value;

    public FilterPair(String field, ODataFilters.FilterType type, Object value) {
        this.field = field;
        this.type = type;
        this.value = value;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public String toODataString() {
        String literal;
        if (value == null) {
            literal = "null";
        } else if (value instanceof Number || value instanceof Boolean) {
            literal = value.toString();
        } else {
            literal = "'" + value.toString().replace("'", "''") + "'";
        }
        return field + " " + type.getKeyword() + " " + literal;
    }
}
