package com.galrelor.domain.dataModels;

/**
 * A gift card the client entered, kept on the device for the site and user it was entered for:
 * its number, and the name and balance last looked up.
 */
public class GiftCard {

    private String number;
    private String name;
    private double balance;
    private int siteId;
    private int userId;

    public GiftCard() {
    }

    public GiftCard(String number, int siteId, int userId) {
        this.number = number;
        this.siteId = siteId;
        this.userId = userId;
    }

    public String getNumber() {
        return number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public int getSiteId() {
        return siteId;
    }

    public int getUserId() {
        return userId;
    }
}
