/*
 * Holds a client's card and billing address as plain strings that callers fill through the setters
 * and read back through the getters. The class can be passed between Android components as a
 * Parcelable: writeToParcel writes the nine fields in a fixed order, the protected Parcel
 * constructor reads them back in that same order, and CREATOR is the entry Android uses to rebuild
 * single cards and arrays. hasValidFields checks only the four fields needed to describe the card.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * The credit card on file on the client's record at the studio, with its billing address. The
 * studio keeps only the last four digits; when a card is sent, lastFour carries the whole number
 * and the studio keeps its last four. Months are "01" to "12", years four digits.
 */
public class ClientCreditCard implements Parcelable {

    private String cardType;
    private String lastFour;
    private String expMonth;
    private String expYear;
    private String cardHolder;
    private String address;
    private String city;
    private String state;
    private String postalCode;

    /**
     * No-argument constructor; it leaves every field null, so hasValidFields returns false until
     * brand, digits, month and year are all set.
     */
    public ClientCreditCard() {
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getLastFour() {
        return lastFour;
    }

    public void setLastFour(String lastFour) {
        this.lastFour = lastFour;
    }

    public String getExpMonth() {
        return expMonth;
    }

    public void setExpMonth(String expMonth) {
        this.expMonth = expMonth;
    }

    public String getExpYear() {
        return expYear;
    }

    public void setExpYear(String expYear) {
        this.expYear = expYear;
    }

    public String getCardHolder() {
        return cardHolder;
    }

    public void setCardHolder(String cardHolder) {
        this.cardHolder = cardHolder;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * True when the card can be described: its brand, last digits and expiry are all known.
     */
    public boolean hasValidFields() {
        // TextUtils.isEmpty counts both null and "" as empty; cardHolder and the address fields
        // are not checked, so a card with no holder or address still passes.
        return !TextUtils.isEmpty(cardType) && !TextUtils.isEmpty(lastFour)
                && !TextUtils.isEmpty(expMonth) && !TextUtils.isEmpty(expYear);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding, removing or
     * reordering a field in one method but not the other shifts every later value into the wrong
     * field.
     */
    protected ClientCreditCard(Parcel in) {
        cardType = in.readString();
        lastFour = in.readString();
        expMonth = in.readString();
        expYear = in.readString();
        cardHolder = in.readString();
        address = in.readString();
        city = in.readString();
        state = in.readString();
        postalCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardType);
        dest.writeString(lastFour);
        dest.writeString(expMonth);
        dest.writeString(expYear);
        dest.writeString(cardHolder);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(postalCode);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Android's Parcelable mechanism finds this field by name to rebuild cards, so it must stay
     * public, static and named CREATOR.
     */
    public static final Creator<ClientCreditCard> CREATOR = new Creator<ClientCreditCard>() {
        @Override
        public ClientCreditCard createFromParcel(Parcel in) {
            return new ClientCreditCard(in);
        }

        @Override
        public ClientCreditCard[] newArray(int size) {
            return new ClientCreditCard[size];
        }
    };
}
