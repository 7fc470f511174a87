package com.galrelor.domain;

/**
 * One scheduled class instance: what it is, where and when it runs, who teaches it, how full it
 * is and the client's booking status for it.
 */
public class ClassTypeObject {

    private long id;
    private String name;
    private String description;
    private long classDescriptionId;
    private long classTypeId;
    private Location location;
    private Staff staff;
    private Room room;
    private Status status;
    private String date;
    private String startTime;
    private String endTime;
    private int capacity;
    private int numberRegistered;
    private int waitlistID;
    private int waitlistPosition;
    private Visit[] visits;

    public long getId() {
        return id;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setClassDescriptionId(long classDescriptionId) {
        this.classDescriptionId = classDescriptionId;
    }

    public void setClassTypeId(long classTypeId) {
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
}
