package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.galrelor.android.util.AuthUtils;

import java.util.Date;
import java.util.List;

/**
 * A class schedule: the series of a class, or an enrollment (workshop or multi-day course) the
 * client can sign up for as a whole, with its sessions. It travels between screens as JSON in a
 * parcel.
 */
public class ClassSchedule implements Parcelable {

    private int id;
    private ClassDescription classDescription;
    private Location location;
    private Boolean isAvailable;
    private Date startDate;
    private Date endDate;
    private Date startTime;
    private List<ClassData> classes;

    public int getId() {
        return id;
    }

    /**
     * The name of its class description.
     */
    public String getName() {
        return classDescription == null ? null : classDescription.getName();
    }

    public ClassDescription getClassDescription() {
        return classDescription;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Whether the client can still sign up; null when the server did not say.
     */
    public Boolean getIsAvailable() {
        return isAvailable;
    }

    /**
     * The day of the first session.
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * The day of the last session.
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * The time of day the sessions start.
     */
    public Date getStartTime() {
        return startTime;
    }

    /**
     * The sessions, earliest first.
     */
    public List<ClassData> getClasses() {
        return classes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(AuthUtils.toJson(this));
    }

    public static final Creator<ClassSchedule> CREATOR = new Creator<ClassSchedule>() {
        @Override
        public ClassSchedule createFromParcel(Parcel in) {
            return AuthUtils.fromJson(in.readString(), ClassSchedule.class);
        }

        @Override
        public ClassSchedule[] newArray(int size) {
            return new ClassSchedule[size];
        }
    };
}
