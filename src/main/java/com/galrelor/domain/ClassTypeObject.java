package com.galrelor.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.galrelor.android.util.AuthUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One scheduled class instance: what it is, where and when it runs, who teaches it, how full it
 * is and the client's booking status for it. The date is "MM/dd/yyyy" and the times "HH:mm:ss",
 * local to the studio.
 */
public class ClassTypeObject implements Parcelable {

    private int id;
    private String name;
    private String description;
    private String prerequisiteNotes;
    private int classDescriptionId;
    private int classTypeId;
    private Location location;
    private Staff staff;
    private Room room;
    private Status status;
    private String date;
    private String startTime;
    private String endTime;
    private int capacity;
    private int numberRegistered;
    private boolean cancelled;
    private int waitlistID;
    private int waitlistPosition;
    private Visit[] visits;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPrerequisiteNotes() {
        return prerequisiteNotes;
    }

    public int getClassDescriptionId() {
        return classDescriptionId;
    }

    /**
     * The id of the class's schedule (its recurring series).
     */
    public Integer getClassTypeId() {
        return classTypeId;
    }

    public Staff getStaff() {
        return staff;
    }

    public Room getRoom() {
        return room;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * The status's text, as analytics records it.
     */
    public String getStatusEnum() {
        return status == null ? null : status.getStatus();
    }

    public String getDate() {
        return date;
    }

    public String getStartTime() {
        return startTime;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getNumberRegistered() {
        return numberRegistered;
    }

    public Visit[] getVisits() {
        return visits;
    }

    public int getWaitlistID() {
        return waitlistID;
    }

    public int getWaitlistPosition() {
        return waitlistPosition;
    }

    /**
     * When the class starts, or null while its time is to be decided.
     */
    public Date getStartDate() {
        return parse(date, startTime);
    }

    public Date getEndDate() {
        return parse(date, endTime);
    }

    public boolean isClassTimeTBD() {
        return getStartDate() == null;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Full with no waitlist to join (status 5).
     */
    public boolean isFull() {
        return status != null && status.getId() == 5;
    }

    /**
     * Full, with a waitlist the client can join (status 6, or 17 when a pricing option is needed).
     */
    public boolean isWaitlistable() {
        return status != null && (status.getId() == 6 || status.getId() == 17);
    }

    public boolean onTheWaitlist() {
        return waitlistID > 0;
    }

    /**
     * Takes every field of the other class, which describes the same class as it is now.
     */
    public void updateClassObject(ClassTypeObject other) {
        id = other.id;
        name = other.name;
        description = other.description;
        prerequisiteNotes = other.prerequisiteNotes;
        classDescriptionId = other.classDescriptionId;
        classTypeId = other.classTypeId;
        location = other.location;
        staff = other.staff;
        room = other.room;
        status = other.status;
        date = other.date;
        startTime = other.startTime;
        endTime = other.endTime;
        capacity = other.capacity;
        numberRegistered = other.numberRegistered;
        cancelled = other.cancelled;
        waitlistID = other.waitlistID;
        waitlistPosition = other.waitlistPosition;
        visits = other.visits;
    }

    /**
     * A class the client could book (1, 15) or wait for (6) needs a pricing option bought first
     * when the payment status says so: it becomes 8, or 17 for the waitlist.
     */
    public void updateClassStatusWithPaymentStatus(ClassPaymentStatus paymentStatus) {
        if (paymentStatus == null || !paymentStatus.isPaymentRequired() || status == null) {
            return;
        }
        Status updated = new Status();
        switch (status.getId()) {
            case 1:
            case 15:
                updated.setId(8);
                updated.setStatus("Payment required");
                break;
            case 6:
                updated.setId(17);
                updated.setStatus("Payment required to join the waitlist");
                break;
            default:
                return;
        }
        status = updated;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setClassDescriptionId(int classDescriptionId) {
        this.classDescriptionId = classDescriptionId;
    }

    public void setClassTypeId(int classTypeId) {
        this.classTypeId = classTypeId;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setNumberRegistered(int numberRegistered) {
        this.numberRegistered = numberRegistered;
    }

    public void setWaitlistID(int waitlistID) {
        this.waitlistID = waitlistID;
    }

    public void setWaitlistPosition(int waitlistPosition) {
        this.waitlistPosition = waitlistPosition;
    }

    public void setVisits(Visit[] visits) {
        this.visits = visits;
    }

    private static Date parse(String date, String time) {
        if (date == null || time == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).parse(date + " " + time);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Travels between screens as its class name and JSON, so an Enrollment comes back as one.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getClass().getName());
        dest.writeString(AuthUtils.toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ClassTypeObject> CREATOR = new Creator<ClassTypeObject>() {
        @Override
        public ClassTypeObject createFromParcel(Parcel in) {
            String className = in.readString();
            String json = in.readString();
            try {
                return (ClassTypeObject) AuthUtils.fromJson(json, Class.forName(className));
            } catch (ClassNotFoundException e) {
                return AuthUtils.fromJson(json, ClassTypeObject.class);
            }
        }

        @Override
        public ClassTypeObject[] newArray(int size) {
            return new ClassTypeObject[size];
        }
    };
}
