package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.galrelor.android.util.AuthUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * A bookable stretch of an appointment instructor's time for one session type (GetBookableItems),
 * or one slot of it, or an appointment being shown. It travels between screens as JSON in a
 * parcel, or serialized.
 */
public class ScheduleItem implements Parcelable, Serializable {

    private SessionType sessionType;
    private Staff staff;
    private Location location;
    private Date startDateTime;
    private Date endDateTime;
    private Date bookableEndDateTime;

    public SessionType getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public Staff getStaff() {
        return staff;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(Date endDateTime) {
        this.endDateTime = endDateTime;
    }

    /**
     * The latest moment a session may start in this stretch (its end when not set).
     */
    public Date getBookableEndDateTime() {
        return bookableEndDateTime != null ? bookableEndDateTime : endDateTime;
    }

    public void setBookableEndDateTime(Date bookableEndDateTime) {
        this.bookableEndDateTime = bookableEndDateTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(AuthUtils.toJson(this));
    }

    public static final Creator<ScheduleItem> CREATOR = new Creator<ScheduleItem>() {
        @Override
        public ScheduleItem createFromParcel(Parcel in) {
            return AuthUtils.fromJson(in.readString(), ScheduleItem.class);
        }

        @Override
        public ScheduleItem[] newArray(int size) {
            return new ScheduleItem[size];
        }
    };
}
