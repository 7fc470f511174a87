/* Stand-in for the studio's servers (test code): the schedule's part of the seed data file. */
package com.weldaza.stubserver;

import java.util.ArrayList;
import java.util.List;

/**
 * The schedule's seed data (studio-data.json, "schedule"): the enrollments (workshops), whose
 * sessions are the classes naming them in enrollmentId, and the clients' pricing options (seeded,
 * or bought at checkout: see SalesService), the class credits of a program that booking takes from.
 */
public class ScheduleData {

    public List<Workshop> workshops = new ArrayList<>();
    public List<PricingOption> pricingOptions = new ArrayList<>();

    /** An enrollment: what it is (a class type) and what it asks of those who enroll. */
    public static class Workshop {
        public int id;
        public int classTypeId;
        public String prerequisites;
    }

    /**
     * Classes of a program a client has paid for and not yet used. The account screen shows them
     * (see AccountActions) with their name, the sessions bought and the days they are good between
     * (offsets from the load day; null for open-ended).
     */
    public static class PricingOption {
        public String clientId;
        public int programId;
        public int remaining;
        public long id;
        public String name;
        public int count;
        public Integer activeDayOffset;
        public Integer expirationDayOffset;
        /** As the catalog item bought: "Count", or "Time" for one good until it expires. */
        public String seriesType;

        /** Takes a session (1) or gives one back (-1); a time-based option counts none. */
        void use(int sessions) {
            if (!"Time".equals(seriesType)) {
                remaining -= sessions;
            }
        }
    }
}
