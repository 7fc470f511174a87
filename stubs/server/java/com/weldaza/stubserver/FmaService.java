/* Stand-in for the studio's servers (test code): the studio app service (fma/). */
package com.weldaza.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The studio app service: every call is POST fma/{Action} with the action's parameters as a JSON
 * object, the selected gym in the GymId header and, once there is one, the session's bearer
 * token. Replies use the field names of the app's models in com.weldaza.fma.model. A bearer token
 * that is unknown or expired gets 401; actions on the client's own records need a signed-in user
 * (401 for a guest) and answer only for that user's client (403 otherwise).
 */
final class FmaService extends ServiceBase implements StudioServer.Service {

    /** One action: the call and its parameters in, the reply out. */
    interface Action {
        Object run(Call call, JsonObject parameters);
    }

    private final Map<String, Action> actions = new HashMap<>();

    FmaService(StudioState state) {
        super(state);
        actions.put("CheckUser", this::checkUser);
        actions.put("Init", this::init);
        actions.put("GetGymInfo", this::getGymInfo);
        actions.put("GetLocations", this::getLocations);
        actions.put("GetLocationMBOSettings", this::getLocationMBOSettings);
        actions.put("GetClientModeTabs", this::getClientModeTabs);
        actions.put("GetStudioBillingInfoRequired", this::getStudioBillingInfoRequired);
        actions.put("GetClients", this::getClients);
        actions.put("GetVisits", this::getVisits);
        actions.put("GetWaitlistEntries", this::getWaitlistEntries);
        actions.put("GetAndroidMessages", this::getAndroidMessages);
        actions.put("ForgotPassword", this::forgotPassword);
        new ScheduleActions(state).actions().forEach((name, action) -> actions.put(name, action::apply));
        new ClientProfileActions(this).register(actions);
        new AccountActions(this).register(actions);
        new AppointmentActions(this).register(actions);
    }

    @Override
    public Object serve(Call call) {
        if (!call.is("POST", 1)) {
            throw new HttpError(405, Json.message("The studio app service takes POST {Action}."));
        }
        Action action = actions.get(call.segment(0));
        if (action == null) {
            throw new HttpError(404, Json.message("Unknown action " + call.segment(0) + "."));
        }
        return action.run(call, call.json());
    }

    // ---- who is calling ----------------------------------------------------------------------

    /** The session's token, or null when the call carries none; 401 when it is unknown or expired. */
    private StudioState.IssuedToken optionalToken(Call call) {
        return call.bearer() == null ? null : token(call);
    }

    /** The signed-in account; a clientId parameter, when given, must be its client. */
    private StudioData.Account client(Call call, JsonObject parameters) {
        StudioData.Account account = user(call);
        String clientId = Json.string(parameters, "clientId", "ClientId", "clientID");
        if (clientId != null && !clientId.isEmpty() && !clientId.equals(account.clientId)) {
            throw new HttpError(403, Json.message("The session's user is not client " + clientId + "."));
        }
        return account;
    }

    /** The gym of the GymId header. */
    StudioData.Gym gym(Call call) {
        String gymId = call.header("GymId");
        if (gymId == null || gymId.isEmpty()) {
            throw new HttpError(400, Json.message("The GymId header is required."));
        }
        StudioData.Gym gym = state.gym(gymId);
        if (gym == null) {
            throw new HttpError(404, Json.message("There is no gym " + gymId + "."));
        }
        return gym;
    }

    // ---- actions: the start -----------------------------------------------------------------

    /**
     * CheckUser {version, apiUser}: whether the API user is enabled, and whether the app's version
     * is deprecated or obsolete (a version on no list counts as current).
     */
    private Object checkUser(Call call, JsonObject parameters) {
        optionalToken(call);
        StudioData.App app = state.getData().app;
        String version = Json.string(parameters, "version");
        JsonObject reply = new JsonObject();
        reply.addProperty("enabled", isOurApiUser(parameters) && app.apiUserEnabled);
        reply.addProperty("versionDeprecated", version != null && app.deprecatedVersions.contains(version));
        reply.addProperty("versionObsolete", version != null && app.obsoleteVersions.contains(version));
        return reply;
    }

    /** Init {apiUser}: the API user's gyms, with a status for none, exactly one or many. */
    private Object init(Call call, JsonObject parameters) {
        optionalToken(call);
        StudioData.App app = state.getData().app;
        JsonArray gyms = new JsonArray();
        String status;
        if (!isOurApiUser(parameters) || !app.apiUserEnabled) {
            status = "API_USER_DISABLED";
        } else {
            for (String gymId : app.gymIds) {
                StudioData.Gym gym = state.gym(gymId);
                if (gym != null) {
                    JsonObject out = new JsonObject();
                    out.addProperty("id", gym.id);
                    out.addProperty("name", gym.name);
                    gyms.add(out);
                }
            }
            status = gyms.size() == 0 ? "NO_GYMS_AVAILABLE" : gyms.size() == 1 ? "HAS_EXACTLY_A_GYM" : "HAS_MANY_GYMS";
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.add("gyms", gyms);
        return reply;
    }

    private boolean isOurApiUser(JsonObject parameters) {
        String apiUser = Json.string(parameters, "apiUser");
        return apiUser != null && apiUser.equals(state.getData().app.apiUser);
    }

    /** GetGymInfo {gymId}: the gym's contact block (with its site id), master location and settings. */
    private Object getGymInfo(Call call, JsonObject parameters) {
        optionalToken(call);
        String gymId = Json.string(parameters, "gymId");
        StudioData.Gym gym = gymId == null ? gym(call) : state.gym(gymId);
        if (gym == null) {
            throw new HttpError(404, Json.message("There is no gym " + gymId + "."));
        }
        JsonObject contact = new JsonObject();
        contact.addProperty("title", gym.name);
        contact.addProperty("siteid", String.valueOf(gym.siteId));
        contact.addProperty("phone", gym.contact.phone);
        JsonObject reply = new JsonObject();
        reply.addProperty("name", gym.name);
        reply.add("contact", contact);
        reply.addProperty("masterLocationId", gym.masterLocationId);
        reply.add("settings", Json.tree(gym.settings));
        return reply;
    }

    /** GetLocations: the gym's studio locations. */
    private Object getLocations(Call call, JsonObject parameters) {
        optionalToken(call);
        StudioData.Gym gym = gym(call);
        JsonArray locations = new JsonArray();
        for (StudioData.Location location : state.locations(gym.siteId)) {
            locations.add(legacyLocation(location));
        }
        JsonObject reply = new JsonObject();
        reply.add("locations", locations);
        return reply;
    }

    /** GetLocationMBOSettings: the studio's own settings: locale, currency display, countries, booking rules. */
    private Object getLocationMBOSettings(Call call, JsonObject parameters) {
        optionalToken(call);
        StudioData.StudioSettings studio = gym(call).studio;
        JsonObject settings = new JsonObject();
        settings.addProperty("studioLocale", studio.studioLocale);
        settings.addProperty("useRegionCurrency", studio.useRegionCurrency);
        settings.addProperty("subsInRed", studio.subsInRed);
        settings.addProperty("apptDirectConfirm", studio.apptDirectConfirm);
        settings.addProperty("studioCountryCode", studio.studioCountryCode);
        settings.addProperty("locationCountryCode", studio.locationCountryCode);
        JsonObject reply = new JsonObject();
        reply.add("locationSettings", settings);
        return reply;
    }

    /** GetClientModeTabs: the tabs the studio shows in the app, by name. */
    private Object getClientModeTabs(Call call, JsonObject parameters) {
        optionalToken(call);
        StudioData.Gym gym = gym(call);
        JsonArray tabs = new JsonArray();
        for (String tab : gym.tabs) {
            tabs.add(tab);
        }
        JsonObject reply = new JsonObject();
        reply.add("mboTabs", tabs);
        return reply;
    }

    /**
     * GetStudioBillingInfoRequired: alerts for the signed-in client; when the studio requires a
     * card on file and the client has none, one alert asks for it. Guests get none.
     */
    private Object getStudioBillingInfoRequired(Call call, JsonObject parameters) {
        StudioState.IssuedToken token = optionalToken(call);
        StudioData.Gym gym = gym(call);
        JsonArray alerts = new JsonArray();
        StudioData.Account account = token == null || token.isGuest() ? null : state.getAccount(token.userId);
        if (gym.studio.billingInfoRequired && account != null && account.siteIds.contains(gym.siteId)
                && account.cards.isEmpty()) {
            JsonObject alert = new JsonObject();
            alert.addProperty("type", "BillingInfoRequired");
            alert.addProperty("message", gym.name + " needs a credit card on file before you can book online.");
            alerts.add(alert);
        }
        JsonObject reply = new JsonObject();
        reply.add("clientAlerts", alerts);
        return reply;
    }

    // ---- actions: the client's records -------------------------------------------------------

    /**
     * GetClients {refresh, checkForEngageUserConvert}: the signed-in user's client at the gym's
     * site (status Success); no client (status ClientNotFound) when the account is not linked to
     * that site.
     */
    private Object getClients(Call call, JsonObject parameters) {
        StudioData.Account account = user(call);
        StudioData.Gym gym = gym(call);
        JsonObject reply = new JsonObject();
        if (account.siteIds.contains(gym.siteId)) {
            reply.add("client", legacyClient(account));
        }
        reply.addProperty("status", reply.has("client") ? "Success" : "ClientNotFound");
        return reply;
    }

    /**
     * GetVisits {clientId, startDate, endDate, unpaidsOnly}: the client's visits starting in the
     * window, with the places the client still waits for on a class's waitlist (waitlisted); with
     * unpaidsOnly, only the visits no pricing option paid for.
     */
    private Object getVisits(Call call, JsonObject parameters) {
        StudioData.Account account = client(call, parameters);
        StudioData.Gym gym = gym(call);
        Date start = Json.parseDate(Json.string(parameters, "startDate", "StartDate"));
        Date end = Json.parseDate(Json.string(parameters, "endDate", "EndDate"));
        if (start == null || end == null) {
            throw new HttpError(400, Json.message("startDate and endDate are required dates."));
        }
        boolean unpaidsOnly = "true".equals(Json.string(parameters, "unpaidsOnly"));
        JsonArray visits = new JsonArray();
        for (StudioData.VisitEntry visit : state.getVisits(account.clientId)) {
            JsonObject out = classVisit(gym, visit.id, visit.classId, start, end);
            if (out != null && (!unpaidsOnly || visit.unpaid)) {
                out.addProperty("lateCancelled", visit.lateCancelled);
                out.addProperty("signedIn", visit.signedIn);
                visits.add(out);
            }
        }
        for (StudioData.WaitlistItem item : state.getWaitlist(account.clientId)) {
            JsonObject out = item.position == 0 || unpaidsOnly ? null : classVisit(gym, item.id, item.classId, start, end);
            if (out != null) {
                out.addProperty("waitlisted", true);
                visits.add(out);
            }
        }
        AppointmentActions.addVisits(state, gym, account, start, end, visits);
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.add("visits", visits);
        return reply;
    }

    /** model.Visit of the class, or null when it does not start in the window. */
    private JsonObject classVisit(StudioData.Gym gym, long id, int classId, Date start, Date end) {
        StudioData.ClassEntry entry = state.classEntry(classId);
        Date classStart = entry == null ? null : state.classStart(entry);
        if (classStart == null || classStart.before(start) || classStart.after(end)) {
            return null;
        }
        StudioData.ClassType type = state.classType(entry.classTypeId);
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.addProperty("classID", entry.id);
        out.addProperty("name", type == null ? null : type.name);
        out.addProperty("startDateTime", Json.format(classStart));
        out.addProperty("endDateTime", Json.format(state.classEnd(entry)));
        out.addProperty("cancelled", entry.canceled);
        StudioData.Location location = state.location(gym.siteId, entry.locationId);
        if (location != null) {
            out.add("location", legacyLocation(location));
        }
        StudioData.Staff staff = state.staff(entry.staffId);
        if (staff != null) {
            JsonObject staffOut = new JsonObject();
            staffOut.addProperty("name", staff.firstName + " " + staff.lastName);
            out.add("staff", staffOut);
        }
        return out;
    }

    /**
     * GetWaitlistEntries {clientId}: the client's waitlist places of classes yet to start (a place
     * on a class held stays among the visits only).
     */
    private Object getWaitlistEntries(Call call, JsonObject parameters) {
        StudioData.Account account = client(call, parameters);
        JsonArray entries = new JsonArray();
        for (StudioData.WaitlistItem item : state.getWaitlist(account.clientId)) {
            StudioData.ClassEntry entry = state.classEntry(item.classId);
            if (entry != null && state.classStart(entry).before(new Date())) {
                continue;
            }
            JsonObject out = new JsonObject();
            out.addProperty("id", item.id);
            out.addProperty("classID", item.classId);
            if (entry != null) {
                StudioData.ClassType type = state.classType(entry.classTypeId);
                out.addProperty("className", type == null ? null : type.name);
                out.addProperty("startDateTime", Json.format(state.classStart(entry)));
                out.addProperty("endDateTime", Json.format(state.classEnd(entry)));
            }
            out.addProperty("position", item.position);
            if (item.position == 0) {
                out.addProperty("confirmed", item.confirmed);
            }
            entries.add(out);
        }
        JsonObject reply = new JsonObject();
        reply.add("waitlistEntries", entries);
        return reply;
    }

    /** ForgotPassword {username}: mails a reset link to the account with the username or address. */
    private Object forgotPassword(Call call, JsonObject parameters) {
        optionalToken(call);
        StudioData.Account account = state.findAccount(Json.string(parameters, "username"));
        JsonObject reply = new JsonObject();
        if (account == null) {
            reply.addProperty("status", "InvalidParameters");
            reply.addProperty("message", "No account has this username or e-mail address.");
        } else {
            state.sentMails.add("password-reset:" + account.email);
            reply.addProperty("status", "Success");
        }
        return reply;
    }

    // ---- actions: notifications --------------------------------------------------------------

    /**
     * GetAndroidMessages {userId, deviceToken, page}: one page (from 0) of the messages for the
     * user on this device, newest first, with the total.
     */
    private Object getAndroidMessages(Call call, JsonObject parameters) {
        StudioState.IssuedToken token = optionalToken(call);
        String userText = Json.string(parameters, "userId");
        String deviceToken = Json.string(parameters, "deviceToken");
        int userId = 0;
        if (userText != null && !userText.isEmpty()) {
            StudioData.Account account = user(token == null ? token(call) : token);
            userId = Call.parseId(userText);
            if (account.userId != userId) {
                throw new HttpError(403, Json.message("The session's user is not user " + userText + "."));
            }
        }
        String pageText = Json.string(parameters, "page");
        int page = pageText == null ? 0 : (int) Double.parseDouble(pageText);
        if (page < 0) {
            throw new HttpError(400, Json.message("page must be 0 or more."));
        }
        List<StudioData.Message> matching = new ArrayList<>();
        for (StudioData.Message message : state.getData().messages) {
            boolean forUser = userId != 0 && message.userId == userId
                    && (message.deviceToken == null || message.deviceToken.equals(deviceToken));
            boolean forDevice = message.userId == 0 && message.deviceToken != null && message.deviceToken.equals(deviceToken);
            if (forUser || forDevice) {
                matching.add(message);
            }
        }
        matching.sort(Comparator.comparing((StudioData.Message m) -> state.at(m.dayOffset, m.time)).reversed());
        int size = Math.max(1, state.getData().app.messagesPageSize);
        JsonArray messages = new JsonArray();
        for (int i = page * size; i < Math.min(matching.size(), (page + 1) * size); i++) {
            StudioData.Message message = matching.get(i);
            JsonObject out = new JsonObject();
            out.addProperty("dateCreated", Json.format(state.at(message.dayOffset, message.time)));
            out.addProperty("location", message.location);
            out.addProperty("text", message.text);
            messages.add(out);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("total", matching.size());
        reply.add("messages", messages);
        return reply;
    }

    // ---- model JSON --------------------------------------------------------------------------

    /** model.Location: the domain location's fields and the country code. */
    private static JsonObject legacyLocation(StudioData.Location location) {
        JsonObject out = Views.location(location);
        out.addProperty("locationCountryCode", location.countryCode);
        return out;
    }

    /** model.Client. */
    static JsonObject legacyClient(StudioData.Account account) {
        JsonObject out = new JsonObject();
        out.addProperty("id", Integer.parseInt(account.clientId));
        out.addProperty("firstName", account.firstName);
        out.addProperty("lastName", account.lastName);
        out.addProperty("email", account.email);
        out.addProperty("emailOptIn", account.marketingOptIn);
        out.addProperty("mobilePhone", account.phone);
        out.addProperty("birthDate", account.birthDate);
        out.addProperty("addressLine1", account.address);
        out.addProperty("city", account.city);
        out.addProperty("state", account.state);
        out.addProperty("postalCode", account.postalCode);
        out.addProperty("country", account.country);
        out.addProperty("gender", account.gender);
        out.addProperty("liabilityRelease", account.liabilityReleased);
        out.addProperty("accountBalance", new BigDecimal(account.accountBalance));
        for (Map.Entry<String, String> field : account.clientFields.entrySet()) {
            // MiddleName -> middleName, as the app's Client names its fields
            out.addProperty(Character.toLowerCase(field.getKey().charAt(0)) + field.getKey().substring(1), field.getValue());
        }
        out.add("clientCreditCard", StoredCards.clientCreditCard(account));
        return out;
    }
}
