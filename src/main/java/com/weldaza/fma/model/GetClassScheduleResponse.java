package com.weldaza.fma.model;

import java.util.List;

/**
 * The class schedules (enrollments, or the series of a class type) of a date range
 * (GetClassSchedules).
 */
public class GetClassScheduleResponse extends BaseMindBodyResponse {

    private List<ClassSchedule> classSchedules;

    public List<ClassSchedule> getClassSchedules() {
        return classSchedules;
    }

    /**
     * The first schedule, or null when there is none.
     */
    public ClassSchedule getClassSchedule() {
        return classSchedules == null || classSchedules.isEmpty() ? null : classSchedules.get(0);
    }
}
