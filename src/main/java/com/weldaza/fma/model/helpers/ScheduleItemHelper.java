package com.weldaza.fma.model.helpers;

import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.Time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Cuts the free stretches of appointment instructors' time into the slots a client can book.
 */
public final class ScheduleItemHelper {

    private ScheduleItemHelper() {
    }

    /**
     * One slot of the session type's length per start the stretch allows. A slot starts at a time
     * of day the studio lets sessions start (activeTimes; any minute when there are none) and ends
     * inside the stretch. Slots follow one another without overlap; with startByBookTime every
     * allowed start gets its slot, so slots may overlap. A stretch of a session type without a
     * length stays one item.
     */
    public static List<ScheduleItem> splitScheduleItemsByTimeLength(List<ScheduleItem> items, List<Time> activeTimes,
                                                                    boolean startByBookTime) {
        List<ScheduleItem> slots = new ArrayList<>();
        if (items == null) {
            return slots;
        }
        for (ScheduleItem item : items) {
            Integer minutes = item.getSessionType() == null ? null : item.getSessionType().getDefaultTimeLength();
            if (minutes == null || minutes <= 0) {
                slots.add(item);
                continue;
            }
            long length = minutes * 60000L;
            long start = nextStart(item.getStartDateTime().getTime(), activeTimes);
            while (start + length <= item.getEndDateTime().getTime()) {
                slots.add(slot(item, start, length));
                start = nextStart(startByBookTime ? start + 60000L : start + length, activeTimes);
            }
        }
        return slots;
    }

    /**
     * The first moment from the given one (in whole minutes) whose time of day is an active time.
     */
    private static long nextStart(long from, List<Time> activeTimes) {
        long minute = (from + 59999L) / 60000L * 60000L;
        if (activeTimes == null || activeTimes.isEmpty()) {
            return minute;
        }
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(minute);
        long best = Long.MAX_VALUE;
        Calendar candidate = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        for (int dayOffset = 0; dayOffset < 2; dayOffset++) {
            for (Time active : activeTimes) {
                time.setTime(active.getDateTime());
                candidate.setTimeInMillis(minute);
                candidate.add(Calendar.DATE, dayOffset);
                candidate.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
                candidate.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
                candidate.set(Calendar.SECOND, 0);
                candidate.set(Calendar.MILLISECOND, 0);
                if (candidate.getTimeInMillis() >= minute && candidate.getTimeInMillis() < best) {
                    best = candidate.getTimeInMillis();
                }
            }
        }
        return best;
    }

    private static ScheduleItem slot(ScheduleItem item, long start, long length) {
        ScheduleItem slot = new ScheduleItem();
        slot.setSessionType(item.getSessionType());
        slot.setStaff(item.getStaff());
        slot.setLocation(item.getLocation());
        slot.setStartDateTime(new Date(start));
        slot.setEndDateTime(new Date(start + length));
        slot.setBookableEndDateTime(item.getBookableEndDateTime());
        return slot;
    }
}
