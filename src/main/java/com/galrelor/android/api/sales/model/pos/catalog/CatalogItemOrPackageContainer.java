package com.galrelor.android.api.sales.model.pos.catalog;

import com.galrelor.android.api.sales.model.pos.packages.CatalogPackage;

/**
 * One entry of a catalog feed: an item or a package.
 */
public class CatalogItemOrPackageContainer {

    private CatalogItem item;
    private CatalogPackage catalogPackage;

    public CatalogItem getItem() {
        return item;
    }

    public CatalogPackage getPackage() {
        return catalogPackage;
    }
}
