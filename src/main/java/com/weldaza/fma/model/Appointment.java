/*
 * Holds an appointment as a plain bean: its id, session type, start and end, staff, location and
 * notes. Parcelling turns the whole object into one JSON string with AuthUtils, and CREATOR
 * decodes it back, so the parcel never carries fields written one by one.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.galrelor.android.util.AuthUtils;

import java.util.Date;

/**
 * An appointment the client can book or has booked: its session type, when, with whom and where.
 * It travels between screens as JSON in a parcel.
 */
public class Appointment implements Parcelable {

    /**
     * Boxed, so it can be null. It has no setter, so only the JSON decoding in CREATOR, or other
     * reflective filling, sets it.
     */
    private Integer appointmentID;
    private SessionType sessionType;
    private Date startDateTime;
    private Date endDateTime;
    private Staff staff;
    private Location location;
    private String notes;

    public Integer getAppointmentID() {
        return appointmentID;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public Staff getStaff() {
        return staff;
    }

    public Location getLocation() {
        return location;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }

    /**
     * Stores the caller's Date object itself, so later changes to that object show up here. The
     * same holds for the end time.
     */
    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public void setEndDateTime(Date endDateTime) {
        this.endDateTime = endDateTime;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes exactly one string. createFromParcel reads exactly one string back, so the two
        // must change together.
        dest.writeString(AuthUtils.toJson(this));
    }

    public static final Creator<Appointment> CREATOR = new Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel in) {
            // Decodes a fresh instance, so the receiving side works on its own object, not the
            // sender's.
            return AuthUtils.fromJson(in.readString(), Appointment.class);
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };
}
