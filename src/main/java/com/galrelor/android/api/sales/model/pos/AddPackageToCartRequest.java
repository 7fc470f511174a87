package com.galrelor.android.api.sales.model.pos;

import com.galrelor.android.api.sales.model.pos.packages.CatalogPackage;

/**
 * Body of adding a catalog package to the cart.
 */
public class AddPackageToCartRequest {

    private CatalogPackage catalogPackage;

    public void setCatalogPackage(CatalogPackage catalogPackage) {
        this.catalogPackage = catalogPackage;
    }
}
