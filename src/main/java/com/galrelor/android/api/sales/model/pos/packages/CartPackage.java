package com.galrelor.android.api.sales.model.pos.packages;

import com.galrelor.android.api.sales.model.payments.PaymentMethod;

/**
 * A package in the cart; a contract package also carries the method its autopay charges and,
 * once the client signed it, the signature (sent once; the service then reports it as signed).
 */
public class CartPackage {

    private long id;
    private CatalogPackage catalogPackage;
    private PaymentMethod contractPaymentMethod;
    /** The client's signature of the contract: a Base64 JPEG. */
    private String signature;
    private boolean signed;

    public long getId() {
        return id;
    }

    public CatalogPackage getCatalogPackage() {
        return catalogPackage;
    }

    public PaymentMethod getContractPaymentMethod() {
        return contractPaymentMethod;
    }

    public void setContractPaymentMethod(PaymentMethod contractPaymentMethod) {
        this.contractPaymentMethod = contractPaymentMethod;
    }

    /**
     * The client's signature of the contract, a Base64 JPEG.
     */
    public void setSignature(String signature) {
        this.signature = signature;
    }

    public boolean isSigned() {
        return signed;
    }
}
