package com.weldaza.fma.model;

import java.util.Comparator;
import java.util.List;

/**
 * The stretches of appointment instructors' time free for a session type (GetBookableItems).
 */
public class GetBookableItemsResponse extends BaseMindBodyResponse {

    private List<ScheduleItem> scheduleItems;

    public List<ScheduleItem> getScheduleItems() {
        return scheduleItems;
    }

    /**
     * Earliest first, then by the instructor's name.
     */
    public static Comparator<ScheduleItem> getItemComparatorByDateThenStaffName() {
        return (a, b) -> {
            int byDate = a.getStartDateTime().compareTo(b.getStartDateTime());
            return byDate != 0 ? byDate : staffName(a).compareTo(staffName(b));
        };
    }

    /**
     * By the instructor's name, then earliest first.
     */
    public static Comparator<ScheduleItem> getItemComparatorByStaffName() {
        return (a, b) -> {
            int byStaff = staffName(a).compareTo(staffName(b));
            return byStaff != 0 ? byStaff : a.getStartDateTime().compareTo(b.getStartDateTime());
        };
    }

    private static String staffName(ScheduleItem item) {
        return item.getStaff() == null || item.getStaff().getName() == null ? "" : item.getStaff().getName();
    }
}
