/* Stand-in for the studio's servers (test code): the studio app service's account actions. */
package com.weldaza.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The studio app service's actions of the client's account (POST fma/{Action}, see FmaService):
 * the studio's programs (GetPrograms), the client's pricing options with the sessions left and
 * their dates (GetClientServices; they are the ones booking takes class credits from, see
 * ScheduleData), the account balance (GetClientAccountBalances) and the purchase history
 * (GetPurchases, the sales the sales service recorded). They need a signed-in user and answer
 * only for that user's client (403 for another clientId). Replies use the field names of the
 * app's models and the status "Success".
 */
final class AccountActions {

    private final FmaService service;
    private final StudioState state;

    AccountActions(FmaService service) {
        this.service = service;
        this.state = service.state;
    }

    void register(Map<String, FmaService.Action> actions) {
        actions.put("GetPrograms", this::getPrograms);
        actions.put("GetClientServices", this::getClientServices);
        actions.put("GetClientAccountBalances", this::getClientAccountBalances);
        actions.put("GetPurchases", this::getPurchases);
    }

    /** GetPrograms {onlineOnly}: the studio's programs (all of them are sold online here). */
    private Object getPrograms(Call call, JsonObject parameters) {
        service.user(call);
        service.gym(call);
        JsonArray programs = new JsonArray();
        for (StudioData.Program program : state.getData().programs) {
            programs.add(Json.tree(program));
        }
        JsonObject reply = success();
        reply.add("programs", programs);
        return reply;
    }

    /**
     * GetClientServices {clientId, startDate, endDate, programIds, sessionTypeIds, showActiveOnly}:
     * the client's pricing options of the programs (all when none are named) that are good at some
     * time in the window; showActiveOnly leaves out those expired, not yet active or used up.
     */
    private Object getClientServices(Call call, JsonObject parameters) {
        StudioData.Account account = client(call, parameters);
        service.gym(call);
        Date start = requiredDate(parameters, "startDate");
        Date end = requiredDate(parameters, "endDate");
        Set<Integer> programIds = ids(parameters.get("programIds"));
        boolean activeOnly = "true".equals(Json.string(parameters, "showActiveOnly"));
        Date now = new Date();
        JsonArray services = new JsonArray();
        for (ScheduleData.PricingOption option : state.getData().schedule.pricingOptions) {
            if (!option.clientId.equals(account.clientId)
                    || (!programIds.isEmpty() && !programIds.contains(option.programId))) {
                continue;
            }
            Date active = option.activeDayOffset == null ? null : state.at(option.activeDayOffset, null);
            Date expiration = option.expirationDayOffset == null ? null : state.at(option.expirationDayOffset, "23:59");
            boolean inWindow = (active == null || !active.after(end)) && (expiration == null || !expiration.before(start));
            boolean usable = (active == null || !active.after(now)) && (expiration == null || expiration.after(now))
                    && option.remaining > 0;
            if (!inWindow || (activeOnly && !usable)) {
                continue;
            }
            JsonObject out = new JsonObject();
            out.addProperty("id", option.id);
            out.addProperty("name", option.name != null ? option.name : programName(option.programId));
            out.addProperty("programId", option.programId);
            out.addProperty("count", option.count);
            out.addProperty("remaining", option.remaining);
            out.addProperty("seriesType", option.seriesType);
            out.addProperty("activeDate", Json.format(active));
            out.addProperty("expirationDate", Json.format(expiration));
            services.add(out);
        }
        JsonObject reply = success();
        reply.add("clientServices", services);
        return reply;
    }

    /** GetClientAccountBalances {clientId}: the client's account balance (credit when positive). */
    private Object getClientAccountBalances(Call call, JsonObject parameters) {
        StudioData.Account account = client(call, parameters);
        service.gym(call);
        JsonObject client = new JsonObject();
        client.addProperty("id", Integer.parseInt(account.clientId));
        client.addProperty("accountBalance", new BigDecimal(account.accountBalance));
        JsonObject reply = success();
        reply.add("client", client);
        return reply;
    }

    /**
     * GetPurchases {clientId, startDate, endDate}: the lines of the client's sales at the gym's
     * site sold in the window, in the order they were recorded.
     */
    private Object getPurchases(Call call, JsonObject parameters) {
        StudioData.Account account = client(call, parameters);
        StudioData.Gym gym = service.gym(call);
        Date start = requiredDate(parameters, "startDate");
        Date end = requiredDate(parameters, "endDate");
        JsonArray saleItems = new JsonArray();
        for (StudioData.Sale sale : state.getData().sales.records) {
            Date sold = sale.date != null ? Json.parseDate(sale.date)
                    : sale.dayOffset != null ? state.at(sale.dayOffset, "12:00") : null;
            if (!account.clientId.equals(sale.clientId) || sale.siteId != gym.siteId
                    || sold == null || sold.before(start) || sold.after(end)) {
                continue;
            }
            JsonObject out = new JsonObject();
            out.addProperty("id", sale.id);
            out.addProperty("saleDate", Json.format(sold));
            out.addProperty("description", sale.description);
            out.addProperty("amount", new BigDecimal(sale.amount));
            out.addProperty("payments", sale.payments);
            saleItems.add(out);
        }
        JsonObject reply = success();
        reply.add("saleItems", saleItems);
        return reply;
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** The signed-in account; a clientId parameter, when given, must be its client. */
    private StudioData.Account client(Call call, JsonObject parameters) {
        StudioData.Account account = service.user(call);
        String clientId = Json.string(parameters, "clientId");
        if (clientId != null && !clientId.isEmpty() && !clientId.equals(account.clientId)) {
            throw new HttpError(403, Json.message("The session's user is not client " + clientId + "."));
        }
        return account;
    }

    private static Date requiredDate(JsonObject parameters, String name) {
        Date date = Json.parseDate(Json.string(parameters, name));
        if (date == null) {
            throw new HttpError(400, Json.message(name + " is required and must be a date."));
        }
        return date;
    }

    /** The ids of a JSON array of numbers; none for null or JSON null. */
    private static Set<Integer> ids(JsonElement element) {
        Set<Integer> ids = new HashSet<>();
        if (element != null && element.isJsonArray()) {
            for (JsonElement id : element.getAsJsonArray()) {
                ids.add(id.getAsInt());
            }
        }
        return ids;
    }

    private String programName(int programId) {
        for (StudioData.Program program : state.getData().programs) {
            if (program.id == programId) {
                return program.name;
            }
        }
        return null;
    }

    private static JsonObject success() {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "Success");
        return reply;
    }
}
