package com.galrelor.android.api.sales.model.pos.packages;

/**
 * The reply to creating a catalog feed: its id and how many seconds it lives.
 */
public class CatalogFeedReference {

    private String catalogFeedId;
    private int expiresIn;

    public String getCatalogFeedId() {
        return catalogFeedId;
    }

    public int getExpiresIn() {
        return expiresIn;
    }
}
