/* Stand-in for the studio's servers (test code): the site service (api/). */
package com.weldaza.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * The site service: a site's locations, liability release, file uploads and service categories,
 * its classes, and the signed-in user's bookings, waitlist places and visit cancellation checks.
 * Every call names its site in the SiteId header; paths are those of ApiUrls below api/.
 */
final class SiteService extends ServiceBase implements StudioServer.Service {

    SiteService(StudioState state) {
        super(state);
    }

    @Override
    public Object serve(Call call) {
        String first = call.segment(0);
        if ("locations".equals(first) && call.is("GET", 1)) {
            token(call);
            JsonArray out = new JsonArray();
            for (StudioData.Location location : state.locations(site(call).siteId)) {
                out.add(Views.location(location));
            }
            return out;
        }
        if ("liabilityrelease".equals(first) && call.is("GET", 1)) {
            token(call);
            StudioData.Gym gym = site(call);
            JsonObject out = new JsonObject();
            out.addProperty("text", gym.liabilityRelease.text);
            out.addProperty("requireInConsumerMode", gym.liabilityRelease.requireInConsumerMode);
            return out;
        }
        if ("files".equals(first) && call.is("POST", 1)) {
            return upload(call);
        }
        if ("servicecategories".equals(first) && call.is("GET", 1)) {
            token(call);
            site(call);
            JsonArray out = new JsonArray();
            for (StudioData.Program program : state.getData().programs) {
                JsonObject category = new JsonObject();
                category.addProperty("id", program.id);
                category.addProperty("name", program.name);
                out.add(category);
            }
            return out;
        }
        if ("classes".equals(first) && call.is("GET", 1)) {
            return classes(call);
        }
        if ("classes".equals(first) && call.is("GET", 3) && "paymentstatus".equals(call.segment(2))) {
            return paymentStatus(call);
        }
        if ("enrollments".equals(first) && call.is("GET", 1)) {
            return enrollments(call);
        }
        if ("users".equals(first) && call.segments.length >= 3) {
            return userCall(call);
        }
        throw new HttpError(404, Json.message("No such site call."));
    }

    /** POST files: a multipart upload whose part "Data" carries the file (the signed waiver). */
    private Object upload(Call call) {
        StudioData.Account account = user(call);
        StudioData.Gym gym = site(call);
        state.uploads.add(UploadedFile.fromMultipart(call, "Data", gym.siteId, account.clientId));
        // the upload is the client's signed liability release
        account.liabilityReleased = true;
        return Reply.of(200, null);
    }

    /** GET classes?locationIds&staffIds&classId&startDate&endDate&clientId&hideCanceled. */
    private Object classes(Call call) {
        StudioData.Account account = optionalUser(call);
        StudioData.Gym gym = site(call);
        Set<Integer> locationIds = ids(call.query.get("locationIds"));
        Set<Integer> staffIds = ids(call.query.get("staffIds"));
        String classText = call.query.get("classId");
        Date start = Json.parseDate(call.query.get("startDate"));
        Date end = Json.parseDate(call.query.get("endDate"));
        boolean hideCanceled = "true".equalsIgnoreCase(call.query.get("hideCanceled"));
        JsonArray out = new JsonArray();
        for (StudioData.ClassEntry entry : state.getData().classes) {
            StudioData.Location location = state.location(gym.siteId, entry.locationId);
            Date classStart = state.classStart(entry);
            if (location == null || entry.enrollmentId != 0
                    || (!locationIds.isEmpty() && !locationIds.contains(entry.locationId))
                    || (!staffIds.isEmpty() && !staffIds.contains((int) entry.staffId))
                    || (classText != null && !classText.equals(String.valueOf(entry.id)))
                    || (start != null && classStart.before(start))
                    || (end != null && classStart.after(end))
                    || (hideCanceled && entry.canceled)) {
                continue;
            }
            out.add(favoriteClass(entry, location, account));
        }
        return out;
    }

    /**
     * GET enrollments?startDate&endDate: the sessions of the site's enrollments (workshops)
     * starting in the range, as domain.Enrollment.
     */
    private Object enrollments(Call call) {
        StudioData.Account account = optionalUser(call);
        StudioData.Gym gym = site(call);
        Date start = Json.parseDate(call.query.get("startDate"));
        Date end = Json.parseDate(call.query.get("endDate"));
        JsonArray out = new JsonArray();
        for (StudioData.ClassEntry entry : state.getData().classes) {
            StudioData.Location location = state.location(gym.siteId, entry.locationId);
            Date classStart = state.classStart(entry);
            if (location != null && entry.enrollmentId != 0 && (start == null || !classStart.before(start))
                    && (end == null || !classStart.after(end))) {
                out.add(favoriteClass(entry, location, account));
            }
        }
        return out;
    }

    /** GET classes/{id}/paymentstatus?userId: whether the user needs a pricing option for the class. */
    private Object paymentStatus(Call call) {
        StudioData.Account account = user(call, call.query.get("userId"));
        StudioData.ClassEntry entry = siteClass(site(call), call.segment(1));
        JsonObject out = new JsonObject();
        out.addProperty("paymentRequired", !ScheduleActions.covers(state, account, entry));
        return out;
    }

    /** domain.FavoriteClass, with the status ids the app's DomainConverter uses. */
    private JsonObject favoriteClass(StudioData.ClassEntry entry, StudioData.Location location, StudioData.Account account) {
        StudioData.ClassType type = state.classType(entry.classTypeId);
        StudioData.Staff staff = state.staff(entry.staffId);
        Date start = state.classStart(entry);
        JsonObject out = new JsonObject();
        out.addProperty("id", entry.id);
        if (type != null) {
            out.addProperty("name", type.name);
            out.addProperty("description", type.description);
            out.addProperty("classDescriptionId", type.id);
        }
        out.addProperty("classTypeId", entry.classScheduleId);
        out.add("location", Views.location(location));
        if (staff != null) {
            JsonObject member = new JsonObject();
            member.addProperty("id", staff.id);
            member.addProperty("name", staff.firstName + " " + staff.lastName);
            member.addProperty("imageUrl", state.imageUrl(staff.imageUrl));
            member.addProperty("bio", staff.bio);
            member.addProperty("firstName", staff.firstName);
            member.addProperty("lastName", staff.lastName);
            member.addProperty("gender", staff.male ? "Male" : "Female");
            out.add("staff", member);
        }
        if (entry.room != null) {
            out.add("room", Json.tree(entry.room));
        }
        out.addProperty("date", new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(start));
        out.addProperty("startTime", new SimpleDateFormat("HH:mm:ss", Locale.US).format(start));
        out.addProperty("endTime", new SimpleDateFormat("HH:mm:ss", Locale.US).format(state.classEnd(entry)));
        out.addProperty("capacity", entry.webCapacity);
        out.addProperty("cancelled", entry.canceled);
        out.addProperty("numberRegistered", state.bookedCount(entry));

        JsonArray visits = new JsonArray();
        StudioData.WaitlistItem waitlisted = null;
        if (account != null) {
            for (StudioData.VisitEntry visit : state.getVisits(account.clientId)) {
                if (visit.classId == entry.id && !visit.lateCancelled) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", visit.id);
                    item.addProperty("siteVisitId", visit.id);
                    item.addProperty("signedIn", visit.signedIn);
                    visits.add(item);
                }
            }
            for (StudioData.WaitlistItem item : state.getWaitlist(account.clientId)) {
                if (item.classId == entry.id) {
                    waitlisted = item;
                }
            }
        }
        out.add("visits", visits);

        JsonObject status = new JsonObject();
        if (waitlisted != null) {
            out.addProperty("waitlistID", waitlisted.id);
            out.addProperty("waitlistPosition", waitlisted.position);
            status(status, 13, "Client on waitlist");
        } else if (visits.size() > 0) {
            status(status, 2, "Booked");
        } else if (entry.canceled || start.before(new Date())) {
            status(status, 9, "Unavailable");
        } else if (state.bookedCount(entry) >= entry.webCapacity) {
            status(status, 6, "Can add to waitlist");
        } else if (account != null && !ScheduleActions.covers(state, account, entry)) {
            status(status, 8, "Payment required");
        } else {
            status(status, 1, "Bookable");
        }
        out.add("status", status);
        return out;
    }

    private static void status(JsonObject status, int id, String text) {
        status.addProperty("id", id);
        status.addProperty("status", text);
    }

    /** users/{uid}/classes, users/{uid}/waitlist, users/{uid}/visits/{id}/cancel. */
    private Object userCall(Call call) {
        StudioData.Account account = user(call, call.segment(1));
        StudioData.Gym gym = site(call);
        String what = call.segment(2);
        if ("classes".equals(what) && call.is("POST", 3)) {
            StudioData.ClassEntry entry = siteClass(gym, Json.string(call.json(), "classId"));
            return book(account, entry);
        }
        if ("classes".equals(what) && call.is("DELETE", 4)) {
            // users/{uid}/classes/{visitId}: the client's visit of a class of the site
            StudioData.VisitEntry visit = state.visit(Call.parseId(call.segment(3)));
            if (visit == null || !visit.clientId.equals(account.clientId) || visit.lateCancelled) {
                throw notFound("The booking");
            }
            siteClass(gym, String.valueOf(visit.classId));
            if (state.cancelStatus(gym, visit) == StudioState.NON_CANCELLABLE) {
                throw new HttpError(400, Json.message("A class that has started can no longer be cancelled."));
            }
            ScheduleActions.cancel(state, gym, account, visit);
            return Reply.of(200, null);
        }
        if ("waitlist".equals(what) && call.is("POST", 3)) {
            StudioData.ClassEntry entry = siteClass(gym, Json.string(call.json(), "classId"));
            return joinWaitlist(account, entry);
        }
        if ("waitlist".equals(what) && call.is("DELETE", 4)) {
            // users/{uid}/waitlist/{waitlistId}: the client's place on a waitlist
            long waitlistId = Call.parseId(call.segment(3));
            for (Iterator<StudioData.WaitlistItem> it = state.getData().waitlist.iterator(); it.hasNext(); ) {
                StudioData.WaitlistItem item = it.next();
                if (item.id == waitlistId && item.clientId.equals(account.clientId)) {
                    StudioData.ClassEntry entry = siteClass(gym, String.valueOf(item.classId));
                    it.remove();
                    state.renumberWaitlist(entry.id);
                    return Reply.of(200, null);
                }
            }
            throw notFound("The waitlist place");
        }
        if ("visits".equals(what) && call.is("GET", 5) && "cancel".equals(call.segment(4))) {
            long visitId = Call.parseId(call.segment(3));
            StudioData.VisitEntry visit = state.visit(visitId);
            if (visit == null || !visit.clientId.equals(account.clientId)) {
                throw notFound("The visit");
            }
            JsonObject out = new JsonObject();
            out.addProperty("isCancellable", state.cancelStatus(gym, visit));
            return out;
        }
        throw new HttpError(404, Json.message("No such user call."));
    }

    private Object book(StudioData.Account account, StudioData.ClassEntry entry) {
        for (StudioData.VisitEntry visit : state.getVisits(account.clientId)) {
            if (visit.classId == entry.id && !visit.lateCancelled) {
                throw new HttpError(409, Json.message("The client is already booked into this class."));
            }
        }
        if (entry.canceled || state.classStart(entry).before(new Date())) {
            throw new HttpError(400, Json.message("This class can no longer be booked."));
        }
        if (state.bookedCount(entry) >= entry.webCapacity) {
            throw new HttpError(409, Json.message("The class is full."));
        }
        if (!ScheduleActions.covers(state, account, entry)) {
            throw new HttpError(402, Json.message(ScheduleActions.PAYMENT_REQUIRED));
        }
        ScheduleActions.book(state, account, entry);
        return Reply.of(200, null);
    }

    private Object joinWaitlist(StudioData.Account account, StudioData.ClassEntry entry) {
        for (StudioData.WaitlistItem item : state.getWaitlist(account.clientId)) {
            if (item.classId == entry.id) {
                throw new HttpError(409, Json.message("The client is already on this waitlist."));
            }
        }
        if (entry.canceled || state.classStart(entry).before(new Date())) {
            throw new HttpError(400, Json.message("This class can no longer be booked."));
        }
        if (state.bookedCount(entry) < entry.webCapacity) {
            throw new HttpError(400, Json.message("The class has places left; book it instead."));
        }
        state.addToWaitlist(account.clientId, entry.id);
        return Reply.of(200, null);
    }

    private StudioData.ClassEntry siteClass(StudioData.Gym gym, String classIdText) {
        if (classIdText == null) {
            throw new HttpError(400, Json.message("classId is required."));
        }
        StudioData.ClassEntry entry = state.classEntry((int) Double.parseDouble(classIdText));
        if (entry == null || state.location(gym.siteId, entry.locationId) == null) {
            throw notFound("The class");
        }
        return entry;
    }

    private StudioData.Account optionalUser(Call call) {
        StudioState.IssuedToken token = token(call);
        return token.isGuest() ? null : state.getAccount(token.userId);
    }

    private static Set<Integer> ids(String list) {
        Set<Integer> out = new HashSet<>();
        if (list != null) {
            for (String part : list.split(",")) {
                if (!part.trim().isEmpty()) {
                    out.add(Integer.parseInt(part.trim()));
                }
            }
        }
        return out;
    }
}
