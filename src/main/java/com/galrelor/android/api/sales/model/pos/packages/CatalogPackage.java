package com.galrelor.android.api.sales.model.pos.packages;

import com.galrelor.android.api.sales.model.pos.catalog.ContractItemMetadataTemplate;

import java.math.BigDecimal;

/**
 * A package of catalog items sold together; a contract package renews by autopay under the
 * terms of its contract template.
 */
public class CatalogPackage {

    private long id;
    private String name;
    private Pricing pricing;
    private ContractItemMetadataTemplate contractTemplate;

    /**
     * The package's prices: the regular price, the discounted one it sells at and, for a
     * contract, the amount charged each autopay.
     */
    public static class Pricing {

        private BigDecimal retailPrice;
        private BigDecimal discountPrice;
        private BigDecimal autopayPrice;

        public BigDecimal getRetailPrice() {
            return retailPrice == null ? BigDecimal.ZERO : retailPrice;
        }

        public BigDecimal getDiscountPrice() {
            return discountPrice == null ? BigDecimal.ZERO : discountPrice;
        }

        public BigDecimal getAutopayPrice() {
            return autopayPrice == null ? BigDecimal.ZERO : autopayPrice;
        }
    }

    public String getName() {
        return name;
    }

    public Pricing getPricing() {
        return pricing == null ? new Pricing() : pricing;
    }

    public ContractItemMetadataTemplate getContractTemplate() {
        return contractTemplate;
    }

    public boolean isContract() {
        return contractTemplate != null;
    }
}
