package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One of the client's visits: a booked class (it has a class id) or appointment (it has an
 * appointment id), its times and its booking state. Parcelable, so a visit can travel in the
 * launch extras and in saved state.
 */
public class Visit implements Parcelable, java.io.Serializable {

    private long id;
    private Integer classID;
    private Integer appointmentID;
    private String name;
    private Staff staff;
    private Date startDateTime;
    private Date endDateTime;
    private boolean cancelled;
    private boolean lateCancelled;
    private boolean waitlisted;
    private boolean signedIn;
    private Boolean confirmed;
    private Location location;

    protected Visit(Parcel in) {
        id = in.readLong();
        classID = (Integer) in.readValue(Integer.class.getClassLoader());
        appointmentID = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        staff = in.readParcelable(Staff.class.getClassLoader());
        long start = in.readLong();
        startDateTime = start == -1 ? null : new Date(start);
        long end = in.readLong();
        endDateTime = end == -1 ? null : new Date(end);
        cancelled = in.readByte() != 0;
        lateCancelled = in.readByte() != 0;
        waitlisted = in.readByte() != 0;
        signedIn = in.readByte() != 0;
        confirmed = (Boolean) in.readValue(Boolean.class.getClassLoader());
        location = (Location) in.readSerializable();
    }

    public long getId() {
        return id;
    }

    public Integer getClassID() {
        return classID;
    }

    public Integer getAppointmentID() {
        return appointmentID;
    }

    /**
     * The name of the class or appointment.
     */
    public String getName() {
        return name;
    }

    /**
     * The instructor or practitioner; null when none is assigned.
     */
    public Staff getStaff() {
        return staff;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isLateCancelled() {
        return lateCancelled;
    }

    /**
     * A booking made from the waitlist that still waits for a place.
     */
    public boolean isWaitlisted() {
        return waitlisted;
    }

    /**
     * True once the client checked in to the visit.
     */
    public boolean getSignedIn() {
        return signedIn;
    }

    /**
     * Where the visit takes place (with the studio site it belongs to).
     */
    public Location getLocation() {
        return location;
    }

    /**
     * Whether the place taken from the waitlist was confirmed; null when unknown.
     */
    public Boolean getConfirmed() {
        return confirmed;
    }

    public void setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeValue(classID);
        dest.writeValue(appointmentID);
        dest.writeString(name);
        dest.writeParcelable(staff, flags);
        dest.writeLong(startDateTime == null ? -1 : startDateTime.getTime());
        dest.writeLong(endDateTime == null ? -1 : endDateTime.getTime());
        dest.writeByte((byte) (cancelled ? 1 : 0));
        dest.writeByte((byte) (lateCancelled ? 1 : 0));
        dest.writeByte((byte) (waitlisted ? 1 : 0));
        dest.writeByte((byte) (signedIn ? 1 : 0));
        dest.writeValue(confirmed);
        dest.writeSerializable(location);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Visit> CREATOR = new Creator<Visit>() {
        @Override
        public Visit createFromParcel(Parcel in) {
            return new Visit(in);
        }

        @Override
        public Visit[] newArray(int size) {
            return new Visit[size];
        }
    };
}
