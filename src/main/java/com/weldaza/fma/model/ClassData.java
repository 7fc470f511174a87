package com.weldaza.fma.model;

import java.util.Date;
import java.util.List;

/**
 * One class as the studio app service lists it: what, where, when and with whom, how many places
 * the web can book, and the session client's state for it (its visits, its waitlist entry).
 */
public class ClassData {

    /**
     * The class as the client sees it.
     */
    public enum ClassState {
        AVAILABLE, NOT_AVAILABLE, CANCELED, FULL, RESERVED, HAS_WAITLIST
    }

    private Integer id;
    private Integer classScheduleId;
    private ClassDescription classDescription;
    private Location location;
    private Staff staff;
    private Resource resource;
    private Date startDateTime;
    private Date endDateTime;
    private Integer webCapacity;
    private Integer webBooked;
    private ClassState classState;
    private WaitlistEntry waitlistEntry;
    private List<Visit> visits;

    public Integer getId() {
        return id;
    }

    public Integer getClassScheduleId() {
        return classScheduleId;
    }

    public ClassDescription getClassDescription() {
        return classDescription;
    }

    public Location getLocation() {
        return location;
    }

    public Staff getStaff() {
        return staff;
    }

    public Resource getResource() {
        return resource;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public Integer getWebCapacity() {
        return webCapacity;
    }

    public Integer getWebBooked() {
        return webBooked;
    }

    public ClassState getClassState() {
        return classState;
    }

    /**
     * The client's place on the class's waitlist, or null.
     */
    public WaitlistEntry getWaitlistEntry() {
        return waitlistEntry;
    }

    /**
     * The client's visits of the class (its booking), or null.
     */
    public List<Visit> getVisits() {
        return visits;
    }
}
