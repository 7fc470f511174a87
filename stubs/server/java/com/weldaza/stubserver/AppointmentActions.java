/* Stand-in for the studio's servers (test code): the studio app service's appointment actions. */
package com.weldaza.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The studio app service's appointment actions (POST fma/{Action}, see FmaService): the
 * appointment types with their programs (GetSessionTypes), the free
 * stretches of the appointment instructors' time for a session type (GetBookableItems), the times
 * sessions may start (GetActiveSessionTimes, every half hour), the rooms of the session type free
 * at a time (GetResources) and booking or cancelling (AddOrUpdateAppointments). A free
 * stretch is a staff member's daily availability (staffAvailability) less the appointments booked
 * with them, from now on, at least the session type's length. Booking takes a session credit of
 * the session type's program ("PaymentRequired" without one) and the time it covers; a time no
 * longer free is "InvalidTime". Cancelling inside the gym's late-cancel window needs the client to
 * accept a late cancel ("LateCancel" otherwise) and keeps the credit used; an earlier cancel gives
 * it back. Booked appointments are the client's visits too (see FmaService.getVisits).
 */
public final class AppointmentActions {

    /** A staff member's daily hours for appointments ("09:00" to "12:00"). */
    public static class Availability {
        public long staffId;
        public String from;
        public String to;
    }

    /** A booked appointment. */
    public static class Booking {
        public int id;
        public long visitId;
        public String clientId;
        public int sessionTypeId;
        public long staffId;
        public int locationId;
        /** The room (resource) the appointment holds; 0 for none. */
        public int resourceId;
        public long start;
        public int minutes;
        public String notes;
        public boolean cancelled;
        public boolean lateCancelled;

        long end() {
            return start + minutes * 60000L;
        }

        /** Whether the appointment still holds its time. */
        boolean holds() {
            return !cancelled && !lateCancelled;
        }
    }

    private static final ZoneId ZONE = ZoneId.systemDefault();

    private final FmaService service;
    private final StudioState state;

    AppointmentActions(FmaService service) {
        this.service = service;
        this.state = service.state;
    }

    void register(Map<String, FmaService.Action> actions) {
        actions.put("GetSessionTypes", this::getSessionTypes);
        actions.put("GetBookableItems", this::getBookableItems);
        actions.put("GetActiveSessionTimes", this::getActiveSessionTimes);
        actions.put("GetResources", this::getResources);
        actions.put("AddOrUpdateAppointments", this::addOrUpdateAppointments);
    }

    // ---- the rules ----------------------------------------------------------------------------

    /**
     * The free stretches [start, end) of the staff member on the day for a session of the given
     * minutes: their hours less the appointments they hold, not before now, none shorter than the
     * session.
     */
    public static List<long[]> freeStretches(StudioState state, long staffId, LocalDate day, int minutes, long now) {
        List<long[]> free = new ArrayList<>();
        for (Availability hours : state.getData().staffAvailability) {
            if (hours.staffId == staffId) {
                free.add(new long[]{millis(day, hours.from), millis(day, hours.to)});
            }
        }
        for (Booking booking : state.getData().appointments) {
            if (booking.staffId != staffId || !booking.holds()) {
                continue;
            }
            List<long[]> left = new ArrayList<>();
            for (long[] stretch : free) {
                if (booking.end() <= stretch[0] || booking.start >= stretch[1]) {
                    left.add(stretch);
                    continue;
                }
                left.add(new long[]{stretch[0], booking.start});
                left.add(new long[]{booking.end(), stretch[1]});
            }
            free = left;
        }
        List<long[]> out = new ArrayList<>();
        for (long[] stretch : free) {
            long start = Math.max(stretch[0], now);
            if (stretch[1] - start >= minutes * 60000L) {
                out.add(new long[]{start, stretch[1]});
            }
        }
        return out;
    }

    /** Whether the session from start fits in one free stretch of the staff member. */
    static boolean isFree(StudioState state, long staffId, long start, int minutes) {
        LocalDate day = Instant.ofEpochMilli(start).atZone(ZONE).toLocalDate();
        for (long[] stretch : freeStretches(state, staffId, day, minutes, System.currentTimeMillis())) {
            if (start >= stretch[0] && start + minutes * 60000L <= stretch[1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Books the appointment for the client as the studio's front desk would (no credit taken, the
     * time not checked); returns the id of the client's visit of it.
     */
    public static long book(StudioState state, String clientId, int sessionTypeId, long staffId, Date start) {
        StudioData.AppointmentType type = type(state, sessionTypeId);
        Booking booking = new Booking();
        booking.id = (int) state.newId();
        booking.clientId = clientId;
        booking.sessionTypeId = sessionTypeId;
        booking.staffId = staffId;
        booking.start = start.getTime();
        booking.minutes = type.minutes;
        StudioData.VisitEntry visit = new StudioData.VisitEntry();
        visit.id = state.newId();
        visit.clientId = clientId;
        visit.appointmentId = booking.id;
        booking.visitId = visit.id;
        state.getData().visits.add(visit);
        state.getData().appointments.add(booking);
        return visit.id;
    }

    /** When the appointment of the visit starts, or null when the visit is of no appointment. */
    static Date start(StudioState state, StudioData.VisitEntry visit) {
        Booking booking = booking(state, visit.appointmentId);
        return booking == null ? null : new Date(booking.start);
    }

    private static long millis(LocalDate day, String time) {
        return day.atTime(LocalTime.parse(time)).atZone(ZONE).toInstant().toEpochMilli();
    }

    private static Booking booking(StudioState state, int id) {
        for (Booking booking : state.getData().appointments) {
            if (id != 0 && booking.id == id) {
                return booking;
            }
        }
        return null;
    }

    // ---- actions ------------------------------------------------------------------------------

    /** GetSessionTypes: the studio's appointment types. */
    private Object getSessionTypes(Call call, JsonObject parameters) {
        service.gym(call);
        JsonArray types = new JsonArray();
        for (StudioData.AppointmentType type : state.getData().appointmentTypes) {
            types.add(sessionType(type));
        }
        JsonObject reply = success();
        reply.add("sessionTypes", types);
        return reply;
    }

    /**
     * GetBookableItems {sessionTypeId, staffIds, startDate, endDate}: the free stretches of the
     * session type's instructors (of those named, when some are) on the days from start to end.
     */
    private Object getBookableItems(Call call, JsonObject parameters) {
        StudioData.Gym gym = service.gym(call);
        StudioData.AppointmentType type = type(parameters);
        LocalDate first = day(parameters, "startDate");
        LocalDate last = day(parameters, "endDate");
        List<Long> wanted = new ArrayList<>();
        JsonElement staffIds = parameters.get("staffIds");
        if (staffIds != null && staffIds.isJsonArray()) {
            staffIds.getAsJsonArray().forEach(id -> wanted.add(id.getAsLong()));
        }
        JsonArray items = new JsonArray();
        long now = System.currentTimeMillis();
        for (LocalDate day = first; !day.isAfter(last); day = day.plusDays(1)) {
            for (long staffId : type.staffIds) {
                if (!wanted.isEmpty() && !wanted.contains(staffId)) {
                    continue;
                }
                for (long[] stretch : freeStretches(state, staffId, day, type.minutes, now)) {
                    JsonObject item = new JsonObject();
                    item.add("sessionType", sessionType(type));
                    item.add("staff", staff(state.staff(staffId)));
                    item.add("location", location(gym));
                    item.addProperty("startDateTime", Json.format(new Date(stretch[0])));
                    item.addProperty("endDateTime", Json.format(new Date(stretch[1])));
                    item.addProperty("bookableEndDateTime", Json.format(new Date(stretch[1] - type.minutes * 60000L)));
                    items.add(item);
                }
            }
        }
        JsonObject reply = success();
        reply.add("scheduleItems", items);
        return reply;
    }

    /** GetActiveSessionTimes {sessionTypeId, startTime, endTime}: every half hour in the range. */
    private Object getActiveSessionTimes(Call call, JsonObject parameters) {
        service.gym(call);
        type(parameters);
        Date start = date(parameters, "startTime");
        Date end = date(parameters, "endTime");
        JsonArray times = new JsonArray();
        long step = 30 * 60000L;
        for (long time = (start.getTime() + step - 1) / step * step; time <= end.getTime(); time += step) {
            JsonObject out = new JsonObject();
            out.addProperty("dateTime", Json.format(new Date(time)));
            times.add(out);
        }
        JsonObject reply = success();
        reply.add("times", times);
        return reply;
    }

    /**
     * GetResources {sessionTypeId, startTime, endTime}: the session type's rooms not held by an
     * appointment in that time.
     */
    private Object getResources(Call call, JsonObject parameters) {
        service.gym(call);
        StudioData.AppointmentType type = type(parameters);
        long start = date(parameters, "startTime").getTime();
        long end = date(parameters, "endTime").getTime();
        JsonArray resources = new JsonArray();
        for (StudioData.Room room : type.rooms) {
            boolean held = false;
            for (Booking booking : state.getData().appointments) {
                held |= booking.holds() && booking.resourceId == room.id && booking.start < end && booking.end() > start;
            }
            if (!held) {
                resources.add(Json.tree(room));
            }
        }
        JsonObject reply = success();
        reply.add("resources", resources);
        return reply;
    }

    /**
     * AddOrUpdateAppointments: with appointmentId and execute ("cancel" or "latecancel") cancels
     * the client's appointment; otherwise books {sessionTypeId, staffId, locationId, resourceId,
     * startDateTime, notes} for the signed-in client.
     */
    private Object addOrUpdateAppointments(Call call, JsonObject parameters) {
        StudioData.Account account = service.user(call);
        StudioData.Gym gym = service.gym(call);
        String appointmentId = Json.string(parameters, "appointmentId");
        if (appointmentId != null) {
            return cancel(gym, account, booking(state, (int) Double.parseDouble(appointmentId)),
                    "latecancel".equals(Json.string(parameters, "execute")));
        }
        StudioData.AppointmentType type = type(parameters);
        String staffId = Json.string(parameters, "staffId");
        Date start = date(parameters, "startDateTime");
        if (staffId == null || !type.staffIds.contains((long) Double.parseDouble(staffId))) {
            return failure("InvalidParameters", "The instructor does not give this session.", null);
        }
        Booking booking = new Booking();
        booking.staffId = (long) Double.parseDouble(staffId);
        booking.start = start.getTime();
        booking.minutes = type.minutes;
        booking.sessionTypeId = type.id;
        if (!isFree(state, booking.staffId, booking.start, type.minutes)) {
            return failure("InvalidTime", "This time is no longer available.", booking);
        }
        ScheduleData.PricingOption option = option(account, type.programId);
        if (option == null) {
            return failure("PaymentRequired", "You need a pricing option that covers this session.", booking);
        }
        option.use(1);
        String locationId = Json.string(parameters, "locationId");
        booking.locationId = locationId == null ? gym.masterLocationId : (int) Double.parseDouble(locationId);
        booking.id = (int) state.newId();
        booking.clientId = account.clientId;
        booking.notes = Json.string(parameters, "notes");
        String resourceId = Json.string(parameters, "resourceId");
        booking.resourceId = resourceId == null ? 0 : (int) Double.parseDouble(resourceId);
        StudioData.VisitEntry visit = new StudioData.VisitEntry();
        visit.id = state.newId();
        visit.clientId = account.clientId;
        visit.appointmentId = booking.id;
        booking.visitId = visit.id;
        state.getData().visits.add(visit);
        state.getData().appointments.add(booking);
        JsonObject reply = success();
        reply.add("appointment", appointment(gym, booking));
        return reply;
    }

    private Object cancel(StudioData.Gym gym, StudioData.Account account, Booking booking, boolean late) {
        if (booking == null || !booking.clientId.equals(account.clientId)) {
            throw ServiceBase.notFound("The appointment");
        }
        StudioData.VisitEntry visit = state.visit(booking.visitId);
        int status = visit == null ? StudioState.NON_CANCELLABLE : state.cancelStatus(gym, visit);
        if (status == StudioState.NON_CANCELLABLE) {
            return failure("InvalidTime", "This appointment can no longer be cancelled.", booking);
        }
        if (status == StudioState.CANCELLABLE_LATE && !late) {
            return failure("LateCancel", "Cancelling now counts as a late cancel.", booking);
        }
        if (status == StudioState.CANCELLABLE_LATE) {
            booking.lateCancelled = true;
            visit.lateCancelled = true;
        } else {
            booking.cancelled = true;
            state.getData().visits.remove(visit);
            StudioData.AppointmentType type = type(booking.sessionTypeId);
            ScheduleData.PricingOption option = type == null ? null : option(account, type.programId);
            if (option != null) {
                option.use(-1);
            }
        }
        JsonObject reply = success();
        reply.add("appointment", appointment(gym, booking));
        return reply;
    }

    /**
     * The client's appointment visits starting in the window, in the form of FmaService's visits
     * (model.Visit), for GetVisits.
     */
    static void addVisits(StudioState state, StudioData.Gym gym, StudioData.Account account, Date start, Date end, JsonArray visits) {
        for (StudioData.VisitEntry visit : state.getVisits(account.clientId)) {
            Booking booking = booking(state, visit.appointmentId);
            if (booking == null || booking.start < start.getTime() || booking.start > end.getTime()) {
                continue;
            }
            StudioData.AppointmentType type = type(state, booking.sessionTypeId);
            JsonObject out = new JsonObject();
            out.addProperty("id", visit.id);
            out.addProperty("appointmentID", booking.id);
            out.addProperty("name", type == null ? null : type.name);
            out.addProperty("startDateTime", Json.format(new Date(booking.start)));
            out.addProperty("endDateTime", Json.format(new Date(booking.end())));
            out.addProperty("cancelled", booking.cancelled);
            out.addProperty("lateCancelled", visit.lateCancelled);
            out.add("staff", staff(state.staff(booking.staffId)));
            out.add("location", location(state, gym, booking.locationId == 0 ? gym.masterLocationId : booking.locationId));
            visits.add(out);
        }
    }

    // ---- helpers ------------------------------------------------------------------------------

    private ScheduleData.PricingOption option(StudioData.Account account, int programId) {
        for (ScheduleData.PricingOption option : state.getData().schedule.pricingOptions) {
            if (option.clientId.equals(account.clientId) && option.programId == programId && option.remaining > 0) {
                return option;
            }
        }
        return null;
    }

    private StudioData.AppointmentType type(JsonObject parameters) {
        String id = Json.string(parameters, "sessionTypeId");
        StudioData.AppointmentType type = id == null ? null : type((int) Double.parseDouble(id));
        if (type == null) {
            throw new HttpError(400, Json.message("sessionTypeId must name an appointment type."));
        }
        return type;
    }

    private StudioData.AppointmentType type(int id) {
        return type(state, id);
    }

    private static StudioData.AppointmentType type(StudioState state, int id) {
        for (StudioData.AppointmentType type : state.getData().appointmentTypes) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }

    private static Date date(JsonObject parameters, String name) {
        Date date = Json.parseDate(Json.string(parameters, name));
        if (date == null) {
            throw new HttpError(400, Json.message(name + " is a required date."));
        }
        return date;
    }

    private static LocalDate day(JsonObject parameters, String name) {
        return date(parameters, name).toInstant().atZone(ZONE).toLocalDate();
    }

    /** model.SessionType. */
    private JsonObject sessionType(StudioData.AppointmentType type) {
        JsonObject out = new JsonObject();
        out.addProperty("id", type.id);
        out.addProperty("name", type.name);
        out.addProperty("programID", type.programId);
        for (StudioData.Program program : state.getData().programs) {
            if (program.id == type.programId) {
                out.addProperty("programName", program.name);
            }
        }
        out.addProperty("defaultTimeLength", type.minutes);
        return out;
    }

    private static JsonObject staff(StudioData.Staff staff) {
        JsonObject out = new JsonObject();
        if (staff != null) {
            out.addProperty("id", staff.id);
            out.addProperty("name", staff.firstName + " " + staff.lastName);
        }
        return out;
    }

    private JsonObject location(StudioData.Gym gym) {
        return location(state, gym, gym.masterLocationId);
    }

    /** model.Location, with its studio site. */
    private static JsonObject location(StudioState state, StudioData.Gym gym, int locationId) {
        StudioData.Location location = state.location(gym.siteId, locationId);
        JsonObject out = new JsonObject();
        out.addProperty("id", locationId);
        out.addProperty("siteId", gym.siteId);
        if (location != null) {
            out.addProperty("name", location.name);
            out.addProperty("address", location.address);
            out.addProperty("city", location.city);
        }
        return out;
    }

    private JsonObject appointment(StudioData.Gym gym, Booking booking) {
        JsonObject out = new JsonObject();
        out.addProperty("appointmentID", booking.id);
        StudioData.AppointmentType type = type(booking.sessionTypeId);
        if (type != null) {
            out.add("sessionType", sessionType(type));
        }
        out.add("staff", staff(state.staff(booking.staffId)));
        out.add("location", location(state, gym, booking.locationId == 0 ? gym.masterLocationId : booking.locationId));
        out.addProperty("startDateTime", Json.format(new Date(booking.start)));
        out.addProperty("endDateTime", Json.format(new Date(booking.end())));
        out.addProperty("notes", booking.notes);
        return out;
    }

    private JsonObject failure(String status, String error, Booking booking) {
        JsonObject out = new JsonObject();
        out.addProperty("status", status);
        out.addProperty("errorString", error);
        out.addProperty("message", error);
        if (booking != null && type(booking.sessionTypeId) != null) {
            JsonObject appointment = new JsonObject();
            appointment.add("sessionType", sessionType(type(booking.sessionTypeId)));
            out.add("appointment", appointment);
        }
        return out;
    }

    private static JsonObject success() {
        JsonObject out = new JsonObject();
        out.addProperty("status", "Success");
        return out;
    }
}
