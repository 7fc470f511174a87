package com.galrelor.android.api.sales.model.pos.catalog;

import java.util.Calendar;

/**
 * One page of a catalog feed. While the service is still building the feed, status is
 * "Pending" and the page must be asked for again.
 */
public class CatalogFeedResponse {

    private String catalogFeedId;
    private String status;
    private int count;
    private int skip;
    private CatalogItemOrPackageContainer[] items;
    private transient Calendar expirationDate;

    public String getCatalogFeedId() {
        return catalogFeedId;
    }

    public void setCatalogFeedId(String catalogFeedId) {
        this.catalogFeedId = catalogFeedId;
    }

    public int getCount() {
        return count;
    }

    public int getSkip() {
        return skip;
    }

    public CatalogItemOrPackageContainer[] getItems() {
        return items == null ? new CatalogItemOrPackageContainer[0] : items;
    }

    public boolean requestPending() {
        return "Pending".equalsIgnoreCase(status);
    }

    public Calendar getExpirationDate() {
        return expirationDate;
    }

    /**
     * The feed expires expiresIn seconds from now, less a margin of marginSeconds so paging
     * stops before the service drops it.
     */
    public void setExpirationTime(int expiresIn, int marginSeconds) {
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.SECOND, expiresIn - marginSeconds);
        expirationDate = expiry;
    }
}
