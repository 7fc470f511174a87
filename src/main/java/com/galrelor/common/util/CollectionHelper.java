/*
 * Treats a null collection and an empty one alike, so callers need only one check.
 */
package com.galrelor.common.util;

import java.util.Collection;

/**
 * Small checks on collections.
 */
public final class CollectionHelper {

    private CollectionHelper() {
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
