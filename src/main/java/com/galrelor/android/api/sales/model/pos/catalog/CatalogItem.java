package com.galrelor.android.api.sales.model.pos.catalog;

import com.galrelor.domain.ProgramType;

import java.math.BigDecimal;

/**
 * A service or product the studio sells: its price, and for a pricing option the program it
 * is for and the sessions it gives (a count, or unlimited for a time).
 */
public class CatalogItem {

    /**
     * How a pricing option is used up: by a number of sessions or by time.
     */
    public enum SeriesType {
        Count, Time, None
    }

    private long id;
    private String name;
    private BigDecimal salePrice;
    private boolean deal;
    private SeriesType seriesType;
    private String programType;
    private int sessionCount;
    private boolean autoPayItem;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getSalePrice() {
        return salePrice == null ? BigDecimal.ZERO : salePrice;
    }

    public boolean isDeal() {
        return deal;
    }

    public SeriesType getSeriesType() {
        return seriesType == null ? SeriesType.None : seriesType;
    }

    public ProgramType getProgramTypeEnum() {
        return ProgramType.fromName(programType);
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public boolean isAutoPayItem() {
        return autoPayItem;
    }
}
