/*
 * Holds one waitlist place (entry id, class id and name, class times, position and confirmation)
 * and passes it between screens as a parcel, reading fields back in the order they were written.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * The client's place on the waitlist of one class. Position 0 means the client has been moved
 * from the waitlist into the class; confirmed then tells whether the spot was confirmed.
 */
public class WaitlistEntry implements Parcelable {

    private Integer id;
    private Integer classID;
    private String className;
    private Date startDateTime;
    private Date endDateTime;
    private int position;
    private Boolean confirmed;

    /**
     * Reads the fields in the same order writeToParcel writes them; a change to one order must be
     * made to the other, or every later field is misread. The Integer ids and the Boolean come
     * back through readValue, so null survives.
     */
    protected WaitlistEntry(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        classID = (Integer) in.readValue(Integer.class.getClassLoader());
        className = in.readString();
        // A stored -1 stands for a missing date, matching what writeToParcel writes for null.
        long start = in.readLong();
        startDateTime = start == -1 ? null : new Date(start);
        long end = in.readLong();
        endDateTime = end == -1 ? null : new Date(end);
        // The position is a primitive int, so it always has a value and is written with writeInt,
        // not writeValue.
        position = in.readInt();
        confirmed = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * The entry's own id, which leaving the waitlist names.
     */
    public Integer getID() {
        return id;
    }

    public Integer getClassID() {
        return classID;
    }

    public String getClassName() {
        return className;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public int getPosition() {
        return position;
    }

    public Boolean getConfirmed() {
        return confirmed;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(classID);
        dest.writeString(className);
        // A null date is written as -1 so the constructor can restore it as null.
        dest.writeLong(startDateTime == null ? -1 : startDateTime.getTime());
        dest.writeLong(endDateTime == null ? -1 : endDateTime.getTime());
        dest.writeInt(position);
        // writeValue keeps a null confirmation apart from false, which writeByte could not.
        dest.writeValue(confirmed);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WaitlistEntry> CREATOR = new Creator<WaitlistEntry>() {
        @Override
        public WaitlistEntry createFromParcel(Parcel in) {
            return new WaitlistEntry(in);
        }

        @Override
        public WaitlistEntry[] newArray(int size) {
            return new WaitlistEntry[size];
        }
    };
}
