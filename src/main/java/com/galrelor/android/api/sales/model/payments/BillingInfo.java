package com.galrelor.android.api.sales.model.payments;

/**
 * The card holder's name and billing address sent with a new card.
 */
public class BillingInfo {

    private String name;
    private Address address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }
}
