package com.weldaza.fma.model;

import com.galrelor.android.api.sales.model.pos.catalog.CatalogItem;

import java.util.Date;

/**
 * A pricing option the client owns: the service bought, how many sessions it gave and how many
 * are left (or, by time, unlimited), and the dates it is good between.
 */
public class ClientService {

    private long id;
    private String name;
    private int programId;
    private int count;
    private int remaining;
    private Date activeDate;
    private Date expirationDate;
    private CatalogItem.SeriesType seriesType;

    public String getName() {
        return name;
    }

    /**
     * The sessions the pricing option gave.
     */
    public int getCount() {
        return count;
    }

    /**
     * The sessions not used yet.
     */
    public int getRemaining() {
        return remaining;
    }

    public Date getActiveDate() {
        return activeDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    /**
     * Count for an option by the session, Time for one good for a time, however many sessions.
     */
    public CatalogItem.SeriesType getSeriesType() {
        return seriesType;
    }

    /**
     * True once the expiration date has passed.
     */
    public boolean isExpired(Date now) {
        return expirationDate != null && expirationDate.before(now);
    }
}
