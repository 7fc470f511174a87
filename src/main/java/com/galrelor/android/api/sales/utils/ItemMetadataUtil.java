package com.galrelor.android.api.sales.utils;

import com.galrelor.android.api.sales.model.pos.catalog.ItemMetadataTemplate;

/**
 * Helpers for the named metadata values of catalog items and payment methods.
 */
public final class ItemMetadataUtil {

    private ItemMetadataUtil() {
    }

    /**
     * Sets the template's value when the template has the given name.
     */
    public static void setTemplateValue(ItemMetadataTemplate template, String name, String value) {
        if (template != null && name.equalsIgnoreCase(template.getName())) {
            template.setValue(value);
        }
    }
}
