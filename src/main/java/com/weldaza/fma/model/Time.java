/*
 * Holds one allowed start time and passes it between screens as a parcel holding a single long,
 * the time in milliseconds.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A time at which a session of a session type may start (GetActiveSessionTimes).
 */
public class Time implements Parcelable {

    private Date dateTime;

    public Time() {
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null time is written as -1, and createFromParcel turns -1 back into null, so an unset
        // time stays unset after the trip.
        dest.writeLong(dateTime == null ? -1 : dateTime.getTime());
    }

    public static final Creator<Time> CREATOR = new Creator<Time>() {
        @Override
        public Time createFromParcel(Parcel in) {
            long time = in.readLong();
            Time out = new Time();
            // The field is set directly because the parcel holds only the raw long.
            out.dateTime = time == -1 ? null : new Date(time);
            return out;
        }

        @Override
        public Time[] newArray(int size) {
            return new Time[size];
        }
    };
}
