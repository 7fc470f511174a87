/* Stand-in for the studio's servers (test code): the studio app service's schedule actions. */
package com.weldaza.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * The studio app service's schedule actions (POST fma/{Action}, see FmaService): the classes of a
 * date range (GetClasses), class schedules and enrollments (GetClassSchedules), the staff
 * (GetStaff), booking classes (AddClientsToClasses), enrolling (AddClientsToEnrollments) and
 * checking in (UpdateClientVisits). Replies use the field names of the app's models
 * (ClassData, ClassSchedule, Visit, Staff) and a status ("Success" or what went wrong). Booking
 * takes a class credit of the class's program from a pricing option of the client's that is good
 * now; a client without one gets "PaymentRequired". The helpers at the end are shared with the site service.
 */
final class ScheduleActions extends ServiceBase {

    private final Map<String, BiFunction<Call, JsonObject, Object>> actions = new LinkedHashMap<>();

    ScheduleActions(StudioState state) {
        super(state);
        actions.put("GetClasses", this::getClasses);
        actions.put("GetClassSchedules", this::getClassSchedules);
        actions.put("GetStaff", this::getStaff);
        actions.put("AddClientsToClasses", this::addClientsToClasses);
        actions.put("AddClientsToEnrollments", this::addClientsToEnrollments);
        actions.put("UpdateClientVisits", this::updateClientVisits);
    }

    /** The actions by name, for FmaService. */
    Map<String, BiFunction<Call, JsonObject, Object>> actions() {
        return actions;
    }

    // ---- actions ------------------------------------------------------------------------------

    /**
     * GetClasses {startDate, endDate, excludeWorkshops, hideCanceled, classScheduleId}: the classes
     * of the gym's site starting in the range, earliest first, with the signed-in client's state.
     */
    private Object getClasses(Call call, JsonObject parameters) {
        StudioData.Account account = optionalAccount(call);
        StudioData.Gym gym = gym(call);
        Date start = requiredDate(parameters, "startDate");
        Date end = requiredDate(parameters, "endDate");
        boolean excludeWorkshops = "true".equals(Json.string(parameters, "excludeWorkshops"));
        boolean hideCanceled = "true".equals(Json.string(parameters, "hideCanceled"));
        String series = Json.string(parameters, "classScheduleId");
        JsonArray classes = new JsonArray();
        for (StudioData.ClassEntry entry : sortedClasses()) {
            Date classStart = state.classStart(entry);
            if (state.location(gym.siteId, entry.locationId) == null || classStart.before(start) || classStart.after(end)
                    || (excludeWorkshops && entry.enrollmentId != 0) || (hideCanceled && entry.canceled)
                    || (series != null && (int) Double.parseDouble(series) != entry.classScheduleId)) {
                continue;
            }
            classes.add(classData(gym, entry, account));
        }
        JsonObject reply = success();
        reply.add("classes", classes);
        return reply;
    }

    /**
     * GetClassSchedules {classScheduleId, startDate, endDate}: the series of the class schedule id
     * with its classes in the range, or without one the enrollments with sessions in the range.
     */
    private Object getClassSchedules(Call call, JsonObject parameters) {
        StudioData.Account account = optionalAccount(call);
        StudioData.Gym gym = gym(call);
        Date start = requiredDate(parameters, "startDate");
        Date end = requiredDate(parameters, "endDate");
        String series = Json.string(parameters, "classScheduleId");
        JsonArray schedules = new JsonArray();
        if (series != null) {
            int seriesId = (int) Double.parseDouble(series);
            List<StudioData.ClassEntry> entries = new ArrayList<>();
            for (StudioData.ClassEntry entry : sortedClasses()) {
                Date classStart = state.classStart(entry);
                if (entry.classScheduleId == seriesId && state.location(gym.siteId, entry.locationId) != null
                        && !classStart.before(start) && !classStart.after(end)) {
                    entries.add(entry);
                }
            }
            if (!entries.isEmpty()) {
                schedules.add(classSchedule(gym, seriesId, entries, null, account));
            }
        } else {
            for (ScheduleData.Workshop workshop : state.getData().schedule.workshops) {
                List<StudioData.ClassEntry> sessions = sessions(workshop);
                if (sessions.isEmpty() || state.location(gym.siteId, sessions.get(0).locationId) == null
                        || state.classStart(sessions.get(sessions.size() - 1)).before(start)
                        || state.classStart(sessions.get(0)).after(end)) {
                    continue;
                }
                schedules.add(classSchedule(gym, workshop.id, sessions, workshop, account));
            }
        }
        JsonObject reply = success();
        reply.add("classSchedules", schedules);
        return reply;
    }

    /** GetStaff {startDate, filters}: the staff, by their sort order, of the kinds the filters name. */
    private Object getStaff(Call call, JsonObject parameters) {
        optionalAccount(call);
        gym(call);
        JsonElement filters = parameters.get("filters");
        List<String> kinds = new ArrayList<>();
        if (filters != null && filters.isJsonArray()) {
            for (JsonElement kind : filters.getAsJsonArray()) {
                kinds.add(kind.getAsString());
            }
        }
        List<StudioData.Staff> members = new ArrayList<>(state.getData().staff);
        members.sort((a, b) -> Integer.compare(a.sortOrder, b.sortOrder));
        JsonArray out = new JsonArray();
        for (StudioData.Staff member : members) {
            if ((kinds.contains("ClassInstructor") && !member.classInstructor)
                    || (kinds.contains("AppointmentInstructor") && !member.appointmentInstructor)) {
                continue;
            }
            out.add(staff(member));
        }
        JsonObject reply = success();
        reply.add("staffMembers", out);
        return reply;
    }

    /**
     * AddClientsToClasses {clientId, classIds, waitlist}: books the signed-in client into each
     * class (or onto its waitlist); nothing is booked when one of them cannot be.
     */
    private Object addClientsToClasses(Call call, JsonObject parameters) {
        StudioData.Account account = client(call, parameters);
        StudioData.Gym gym = gym(call);
        boolean waitlist = "true".equals(Json.string(parameters, "waitlist"));
        List<StudioData.ClassEntry> entries = new ArrayList<>();
        JsonElement ids = parameters.get("classIds");
        if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().size() == 0) {
            throw new HttpError(400, Json.message("classIds are required."));
        }
        for (JsonElement id : ids.getAsJsonArray()) {
            StudioData.ClassEntry entry = state.classEntry(id.getAsInt());
            if (entry == null || state.location(gym.siteId, entry.locationId) == null) {
                throw notFound("The class " + id.getAsInt());
            }
            entries.add(entry);
        }
        List<String> problems = new ArrayList<>();
        for (StudioData.ClassEntry entry : entries) {
            String problem = waitlist ? waitlistProblem(state, account, entry) : bookingProblem(state, account, entry);
            if (problem != null) {
                problems.add(className(entry) + ": " + problem);
            }
        }
        if (!problems.isEmpty()) {
            return failure(problems.get(0).endsWith(PAYMENT_REQUIRED) ? "PaymentRequired" : "InvalidParameters", problems);
        }
        JsonArray classes = new JsonArray();
        for (StudioData.ClassEntry entry : entries) {
            if (waitlist) {
                state.addToWaitlist(account.clientId, entry.id);
            } else {
                book(state, account, entry);
            }
            classes.add(classData(gym, entry, account));
        }
        JsonObject reply = success();
        reply.add("classes", classes);
        return reply;
    }

    /**
     * AddClientsToEnrollments {clientId, classScheduleId, enrollDateForward}: books the signed-in
     * client into every session of the enrollment (from the date on, when given) for one class
     * credit.
     */
    private Object addClientsToEnrollments(Call call, JsonObject parameters) {
        StudioData.Account account = client(call, parameters);
        StudioData.Gym gym = gym(call);
        String id = Json.string(parameters, "classScheduleId");
        ScheduleData.Workshop workshop = id == null ? null : workshop((int) Double.parseDouble(id));
        List<StudioData.ClassEntry> sessions = workshop == null ? new ArrayList<>() : sessions(workshop);
        if (sessions.isEmpty() || state.location(gym.siteId, sessions.get(0).locationId) == null) {
            throw notFound("The enrollment " + id);
        }
        Date from = Json.parseDate(Json.string(parameters, "enrollDateForward"));
        Date now = new Date();
        List<StudioData.ClassEntry> booked = new ArrayList<>();
        for (StudioData.ClassEntry session : sessions) {
            Date start = state.classStart(session);
            if (!start.before(now) && (from == null || !start.before(from)) && !session.canceled) {
                booked.add(session);
            }
        }
        List<String> problems = new ArrayList<>();
        if (booked.isEmpty()) {
            problems.add("The enrollment has no sessions left to enroll in.");
        }
        for (StudioData.ClassEntry session : booked) {
            if (isBooked(state, account, session)) {
                problems.add("You are already enrolled.");
                break;
            }
            if (state.bookedCount(session) >= session.webCapacity) {
                problems.add("The enrollment is full.");
                break;
            }
        }
        if (!problems.isEmpty()) {
            return failure("InvalidParameters", problems);
        }
        if (!covers(state, account, sessions.get(0))) {
            return failure("PaymentRequired", null);
        }
        option(state, account, sessions.get(0), true).use(1);
        for (StudioData.ClassEntry session : booked) {
            addVisit(state, account, session);
        }
        JsonArray enrollments = new JsonArray();
        enrollments.add(classSchedule(gym, workshop.id, sessions, workshop, account));
        JsonObject reply = success();
        reply.add("enrollments", enrollments);
        return reply;
    }

    /** UpdateClientVisits {clientId, visitId, signedIn}: checks the client in to their visit. */
    private Object updateClientVisits(Call call, JsonObject parameters) {
        StudioData.Account account = client(call, parameters);
        gym(call);
        String id = Json.string(parameters, "visitId");
        StudioData.VisitEntry visit = id == null ? null : state.visit((long) Double.parseDouble(id));
        if (visit == null || !visit.clientId.equals(account.clientId)) {
            throw notFound("The visit " + id);
        }
        visit.signedIn = "true".equals(Json.string(parameters, "signedIn"));
        JsonArray visits = new JsonArray();
        visits.add(visit(visit));
        JsonObject reply = success();
        reply.add("visits", visits);
        return reply;
    }

    // ---- who is calling ------------------------------------------------------------------------

    private StudioData.Account optionalAccount(Call call) {
        if (call.bearer() == null) {
            return null;
        }
        StudioState.IssuedToken token = token(call);
        return token.isGuest() ? null : state.getAccount(token.userId);
    }

    /** The signed-in account; a clientId parameter, when given, must be its client. */
    private StudioData.Account client(Call call, JsonObject parameters) {
        StudioData.Account account = user(call);
        String clientId = Json.string(parameters, "clientId");
        if (clientId != null && !clientId.isEmpty() && !clientId.equals(account.clientId)) {
            throw new HttpError(403, Json.message("The session's user is not client " + clientId + "."));
        }
        return account;
    }

    private StudioData.Gym gym(Call call) {
        String gymId = call.header("GymId");
        StudioData.Gym gym = gymId == null ? null : state.gym(gymId);
        if (gym == null) {
            throw new HttpError(gymId == null ? 400 : 404, Json.message("A known GymId header is required."));
        }
        return gym;
    }

    private static Date requiredDate(JsonObject parameters, String name) {
        Date date = Json.parseDate(Json.string(parameters, name));
        if (date == null) {
            throw new HttpError(400, Json.message(name + " is a required date."));
        }
        return date;
    }

    // ---- the schedule's rules (shared with the site service) ----------------------------------

    static final String PAYMENT_REQUIRED = "You need a pricing option that covers this class.";

    /**
     * The client's pricing option for the class's program that is good now (active, not expired)
     * and, when credit is asked for, still has a class left; null when there is none.
     */
    static ScheduleData.PricingOption option(StudioState state, StudioData.Account account, StudioData.ClassEntry entry,
                                             boolean credit) {
        StudioData.ClassType type = state.classType(entry.classTypeId);
        Date now = new Date();
        for (ScheduleData.PricingOption option : state.getData().schedule.pricingOptions) {
            if (type == null || !option.clientId.equals(account.clientId) || option.programId != type.programId) {
                continue;
            }
            Date active = option.activeDayOffset == null ? null : state.at(option.activeDayOffset, null);
            Date expiration = option.expirationDayOffset == null ? null : state.at(option.expirationDayOffset, "23:59");
            if ((active == null || !active.after(now)) && (expiration == null || expiration.after(now))
                    && (!credit || option.remaining > 0)) {
                return option;
            }
        }
        return null;
    }

    /** Whether the client holds a class credit for the class's program. */
    static boolean covers(StudioState state, StudioData.Account account, StudioData.ClassEntry entry) {
        return option(state, account, entry, true) != null;
    }

    static boolean isBooked(StudioState state, StudioData.Account account, StudioData.ClassEntry entry) {
        for (StudioData.VisitEntry visit : state.getVisits(account.clientId)) {
            if (visit.classId == entry.id && !visit.lateCancelled) {
                return true;
            }
        }
        return false;
    }

    /** Why the client cannot book the class, or null when they can. */
    static String bookingProblem(StudioState state, StudioData.Account account, StudioData.ClassEntry entry) {
        if (isBooked(state, account, entry)) {
            return "You are already booked into this class.";
        }
        if (entry.canceled || state.classStart(entry).before(new Date())) {
            return "This class can no longer be booked.";
        }
        if (state.bookedCount(entry) >= entry.webCapacity) {
            return "The class is full.";
        }
        return covers(state, account, entry) ? null : PAYMENT_REQUIRED;
    }

    /** Why the client cannot join the class's waitlist, or null when they can. */
    static String waitlistProblem(StudioState state, StudioData.Account account, StudioData.ClassEntry entry) {
        for (StudioData.WaitlistItem item : state.getWaitlist(account.clientId)) {
            if (item.classId == entry.id) {
                return "You are already on this waitlist.";
            }
        }
        if (entry.canceled || state.classStart(entry).before(new Date())) {
            return "This class can no longer be booked.";
        }
        return state.bookedCount(entry) < entry.webCapacity ? "The class has places left; book it instead." : null;
    }

    /** Books the client in for a class credit and takes them off the class's waitlist. */
    static void book(StudioState state, StudioData.Account account, StudioData.ClassEntry entry) {
        option(state, account, entry, true).use(1);
        addVisit(state, account, entry);
        state.getData().waitlist.removeIf(item -> item.classId == entry.id && item.clientId.equals(account.clientId));
        state.renumberWaitlist(entry.id);
    }

    static void addVisit(StudioState state, StudioData.Account account, StudioData.ClassEntry entry) {
        StudioData.VisitEntry visit = new StudioData.VisitEntry();
        visit.id = state.newId();
        visit.clientId = account.clientId;
        visit.classId = entry.id;
        state.getData().visits.add(visit);
    }

    /**
     * Cancels the client's visit: a cancel inside the gym's late-cancel window keeps the visit as
     * late cancelled (and its credit used); an earlier one removes it and gives the credit back.
     * The place goes to the first client waiting.
     */
    static void cancel(StudioState state, StudioData.Gym gym, StudioData.Account account, StudioData.VisitEntry visit) {
        StudioData.ClassEntry entry = state.classEntry(visit.classId);
        if (state.cancelStatus(gym, visit) == StudioState.CANCELLABLE_LATE) {
            visit.lateCancelled = true;
        } else {
            state.getData().visits.remove(visit);
            ScheduleData.PricingOption option = option(state, account, entry, false);
            if (option != null) {
                option.use(-1);
            }
        }
        state.promoteWaitlist(entry);
    }

    // ---- model JSON ------------------------------------------------------------------------------

    private List<StudioData.ClassEntry> sortedClasses() {
        List<StudioData.ClassEntry> entries = new ArrayList<>(state.getData().classes);
        entries.sort((a, b) -> state.classStart(a).compareTo(state.classStart(b)));
        return entries;
    }

    private ScheduleData.Workshop workshop(int id) {
        for (ScheduleData.Workshop workshop : state.getData().schedule.workshops) {
            if (workshop.id == id) {
                return workshop;
            }
        }
        return null;
    }

    /** The enrollment's sessions, earliest first. */
    private List<StudioData.ClassEntry> sessions(ScheduleData.Workshop workshop) {
        List<StudioData.ClassEntry> sessions = new ArrayList<>();
        for (StudioData.ClassEntry entry : sortedClasses()) {
            if (entry.enrollmentId == workshop.id) {
                sessions.add(entry);
            }
        }
        return sessions;
    }

    private String className(StudioData.ClassEntry entry) {
        StudioData.ClassType type = state.classType(entry.classTypeId);
        return type == null ? "Class " + entry.id : type.name;
    }

    /** model.ClassSchedule: the series or enrollment with its classes. */
    private JsonObject classSchedule(StudioData.Gym gym, int id, List<StudioData.ClassEntry> entries,
                                     ScheduleData.Workshop workshop, StudioData.Account account) {
        StudioData.ClassEntry first = entries.get(0);
        StudioData.ClassEntry last = entries.get(entries.size() - 1);
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.add("classDescription", classDescription(first, workshop));
        out.add("location", location(state.location(gym.siteId, first.locationId)));
        boolean available = false;
        for (StudioData.ClassEntry entry : entries) {
            if (!entry.canceled && !state.classStart(entry).before(new Date()) && state.bookedCount(entry) < entry.webCapacity
                    && (account == null || !isBooked(state, account, entry))) {
                available = true;
            }
        }
        out.addProperty("isAvailable", available);
        out.addProperty("startDate", Json.format(state.classStart(first)));
        out.addProperty("endDate", Json.format(state.classEnd(last)));
        out.addProperty("startTime", Json.format(state.classStart(first)));
        JsonArray classes = new JsonArray();
        for (StudioData.ClassEntry entry : entries) {
            classes.add(classData(gym, entry, account));
        }
        out.add("classes", classes);
        return out;
    }

    private JsonObject classDescription(StudioData.ClassEntry entry, ScheduleData.Workshop workshop) {
        StudioData.ClassType type = state.classType(entry.classTypeId);
        JsonObject out = new JsonObject();
        if (type != null) {
            out.addProperty("id", type.id);
            out.addProperty("name", type.name);
            out.addProperty("description", type.description);
        }
        if (workshop != null) {
            out.addProperty("prereq", workshop.prerequisites);
        }
        return out;
    }

    /** model.ClassData, with the client's state for the class. */
    private JsonObject classData(StudioData.Gym gym, StudioData.ClassEntry entry, StudioData.Account account) {
        JsonObject out = new JsonObject();
        out.addProperty("id", entry.id);
        out.addProperty("classScheduleId", entry.classScheduleId);
        ScheduleData.Workshop workshop = entry.enrollmentId == 0 ? null : workshop(entry.enrollmentId);
        out.add("classDescription", classDescription(entry, workshop));
        out.add("location", location(state.location(gym.siteId, entry.locationId)));
        StudioData.Staff staff = state.staff(entry.staffId);
        if (staff != null) {
            out.add("staff", staff(staff));
        }
        if (entry.room != null) {
            out.add("resource", Json.tree(entry.room));
        }
        out.addProperty("startDateTime", Json.format(state.classStart(entry)));
        out.addProperty("endDateTime", Json.format(state.classEnd(entry)));
        out.addProperty("webCapacity", entry.webCapacity);
        out.addProperty("webBooked", state.bookedCount(entry));
        JsonArray visits = new JsonArray();
        StudioData.WaitlistItem waiting = null;
        if (account != null) {
            for (StudioData.VisitEntry visit : state.getVisits(account.clientId)) {
                if (visit.classId == entry.id && !visit.lateCancelled) {
                    visits.add(visit(visit));
                }
            }
            for (StudioData.WaitlistItem item : state.getWaitlist(account.clientId)) {
                if (item.classId == entry.id && item.position > 0) {
                    waiting = item;
                }
            }
        }
        out.add("visits", visits);
        if (waiting != null) {
            JsonObject item = new JsonObject();
            item.addProperty("id", waiting.id);
            item.addProperty("classID", waiting.classId);
            item.addProperty("position", waiting.position);
            out.add("waitlistEntry", item);
        }
        String classState;
        if (entry.canceled) {
            classState = "CANCELED";
        } else if (visits.size() > 0) {
            classState = "RESERVED";
        } else if (state.classStart(entry).before(new Date())) {
            classState = "NOT_AVAILABLE";
        } else if (state.bookedCount(entry) >= entry.webCapacity) {
            // as in the site service's listing, a full class takes clients onto its waitlist
            classState = "HAS_WAITLIST";
        } else {
            classState = "AVAILABLE";
        }
        out.addProperty("classState", classState);
        return out;
    }

    /** model.Visit of a class visit. */
    private JsonObject visit(StudioData.VisitEntry visit) {
        StudioData.ClassEntry entry = state.classEntry(visit.classId);
        JsonObject out = new JsonObject();
        out.addProperty("id", visit.id);
        out.addProperty("classID", visit.classId);
        if (entry != null) {
            out.addProperty("name", className(entry));
            out.addProperty("startDateTime", Json.format(state.classStart(entry)));
            out.addProperty("endDateTime", Json.format(state.classEnd(entry)));
        }
        out.addProperty("signedIn", visit.signedIn);
        out.addProperty("lateCancelled", visit.lateCancelled);
        return out;
    }

    /** model.Staff. */
    private JsonObject staff(StudioData.Staff staff) {
        JsonObject out = new JsonObject();
        out.addProperty("id", staff.id);
        out.addProperty("name", staff.firstName + " " + staff.lastName);
        out.addProperty("imageUrl", state.imageUrl(staff.imageUrl));
        out.addProperty("bio", staff.bio);
        out.addProperty("male", staff.male);
        out.addProperty("sortOrder", staff.sortOrder);
        return out;
    }

    /** model.Location. */
    private static JsonObject location(StudioData.Location location) {
        JsonObject out = new JsonObject();
        if (location != null) {
            out.addProperty("id", location.id);
            out.addProperty("siteId", location.siteId);
            out.addProperty("name", location.name);
            out.addProperty("address", location.address);
            out.addProperty("city", location.city);
            out.addProperty("stateProvCode", location.stateProvCode);
            out.addProperty("postalCode", location.postalCode);
            out.addProperty("latitude", location.latitude);
            out.addProperty("longitude", location.longitude);
        }
        return out;
    }

    private static JsonObject success() {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "Success");
        return reply;
    }

    private static JsonObject failure(String status, List<String> messages) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        JsonArray errors = new JsonArray();
        if (messages != null) {
            for (String message : messages) {
                errors.add(message);
            }
        }
        reply.add("errorMessages", errors);
        return reply;
    }
}
