package com.galrelor.android.api.sales.model.pos.catalog;

/**
 * The contract of an autopay package: its terms (HTML) and how its first payment is prorated.
 */
public class ContractItemMetadataTemplate {

    private String contractTextHtml;
    private String prorateDate;
    private boolean proratePayNow;

    public String getContractTextHtml() {
        return contractTextHtml;
    }

    public String getProrateDate() {
        return prorateDate;
    }

    public boolean isProratePayNow() {
        return proratePayNow;
    }
}
