/* Stand-in for the studio's servers (test code): the client profile actions of the studio app service (fma/). */
package com.weldaza.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The studio app service's client profile actions: GetRequiredClientFields and
 * GetClientReferralTypes (the gym's studio settings), and AddOrUpdateClients, which saves named
 * fields of the signed-in user's client record (a client without an id is added at the gym's
 * site). ClientCreditCard saves client.clientCreditCard as the card on file (see StoredCards). A field sent with a value is saved with it; one sent empty is taken from the client
 * object. Fields the account keeps (name, address, phone, birth date, ...) go to the account, the
 * rest to its client fields. A required field left empty answers status "InvalidParameters".
 */
final class ClientProfileActions {

    private final FmaService service;

    ClientProfileActions(FmaService service) {
        this.service = service;
    }

    void register(Map<String, FmaService.Action> actions) {
        actions.put("GetRequiredClientFields", this::getRequiredClientFields);
        actions.put("GetClientReferralTypes", this::getClientReferralTypes);
        actions.put("AddOrUpdateClients", this::addOrUpdateClients);
    }

    /** GetRequiredClientFields {clientId}: the names of the client fields the studio requires. */
    private Object getRequiredClientFields(Call call, JsonObject parameters) {
        optionalToken(call);
        StudioData.Gym gym = service.gym(call);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "Success");
        reply.add("requiredClientFields", Json.tree(gym.requiredClientFields));
        return reply;
    }

    /** GetClientReferralTypes {clientId}: the studio's answers to "how did you hear about us". */
    private Object getClientReferralTypes(Call call, JsonObject parameters) {
        optionalToken(call);
        StudioData.Gym gym = service.gym(call);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "Success");
        reply.add("clientReferralTypes", Json.tree(gym.referralTypes));
        return reply;
    }

    /** AddOrUpdateClients {client, fields}: see the class comment. */
    private Object addOrUpdateClients(Call call, JsonObject parameters) {
        StudioData.Account account = service.user(call);
        StudioData.Gym gym = service.gym(call);
        JsonObject client = parameters.has("client") && parameters.get("client").isJsonObject()
                ? parameters.getAsJsonObject("client") : new JsonObject();
        String clientId = Json.string(client, "id");
        if (clientId != null && !clientId.equals(account.clientId)) {
            throw new HttpError(403, Json.message("The session's user is not client " + clientId + "."));
        }
        JsonObject fields = parameters.has("fields") && parameters.get("fields").isJsonObject()
                ? parameters.getAsJsonObject("fields") : new JsonObject();
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            String name = field.getKey();
            if ("ClientCreditCard".equals(name)) {
                JsonElement card = client.get("clientCreditCard");
                List<String> refused = card != null && card.isJsonObject()
                        ? new StoredCards(service.state).saveCardOnFile(gym, account, card.getAsJsonObject())
                        : Collections.singletonList("ClientCreditCard is required.");
                if (!refused.isEmpty()) {
                    JsonObject reply = invalid(refused.get(0));
                    JsonObject saved = FmaService.legacyClient(account);
                    saved.add("messages", Json.tree(refused));
                    reply.add("client", saved);
                    return reply;
                }
                continue;
            }
            String value = field.getValue().isJsonNull() ? "" : field.getValue().getAsString();
            if (value.isEmpty()) {
                JsonElement fromClient = client.get(Character.toLowerCase(name.charAt(0)) + name.substring(1));
                value = fromClient == null || fromClient.isJsonNull() ? ""
                        : fromClient.isJsonPrimitive() ? fromClient.getAsString() : fromClient.toString();
            }
            if (value.trim().isEmpty() && gym.requiredClientFields.contains(name)) {
                return invalid("The studio requires " + name + ".");
            }
            if (!save(account, name, value.trim())) {
                return invalid("BirthDate must be a date.");
            }
        }
        if (account.clientId == null) {
            account.clientId = String.valueOf(service.state.newId());
        }
        if (!account.siteIds.contains(gym.siteId)) {
            account.siteIds.add(gym.siteId);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "Success");
        reply.add("client", FmaService.legacyClient(account));
        return reply;
    }

    /** Saves one field; false when its value cannot be read. */
    private static boolean save(StudioData.Account account, String name, String value) {
        switch (name) {
            case "FirstName":
                account.firstName = value;
                break;
            case "LastName":
                account.lastName = value;
                break;
            case "AddressLine1":
                account.address = value;
                break;
            case "City":
                account.city = value;
                break;
            case "State":
                account.state = value;
                break;
            case "PostalCode":
                account.postalCode = value;
                break;
            case "Country":
                account.country = value;
                break;
            case "MobilePhone":
                account.phone = value;
                break;
            case "Gender":
                account.gender = value;
                break;
            case "EmailOptIn":
                account.marketingOptIn = Boolean.parseBoolean(value);
                break;
            case "LiabilityRelease":
                account.liabilityReleased = Boolean.parseBoolean(value);
                break;
            case "BirthDate":
                if (value.isEmpty()) {
                    account.birthDate = null;
                } else {
                    Date date = Json.parseDate(value);
                    if (date == null) {
                        return false;
                    }
                    account.birthDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
                }
                break;
            default:
                account.clientFields.put(name, value);
        }
        return true;
    }

    private static JsonObject invalid(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "InvalidParameters");
        reply.addProperty("message", message);
        return reply;
    }

    private void optionalToken(Call call) {
        if (call.bearer() != null) {
            service.token(call);
        }
    }
}
