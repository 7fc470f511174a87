package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A rewards perk: a way to earn points (an earn perk) or something the points buy (a redeem perk),
 * with its point value. Parcelable, so lists of perks travel in fragment arguments.
 */
public class Perk implements Parcelable {

    private long id;
    private String title;
    private int points;
    private boolean earn;
    private boolean redeem;

    protected Perk(Parcel in) {
        id = in.readLong();
        title = in.readString();
        points = in.readInt();
        earn = in.readByte() != 0;
        redeem = in.readByte() != 0;
    }

    public static final Creator<Perk> CREATOR = new Creator<Perk>() {
        @Override
        public Perk createFromParcel(Parcel in) {
            return new Perk(in);
        }

        @Override
        public Perk[] newArray(int size) {
            return new Perk[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The points the perk earns, or costs for a redeem perk.
     */
    public int getPoints() {
        return points;
    }

    public boolean isEarn() {
        return earn;
    }

    public boolean isRedeem() {
        return redeem;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeInt(points);
        dest.writeByte((byte) (earn ? 1 : 0));
        dest.writeByte((byte) (redeem ? 1 : 0));
    }
}
