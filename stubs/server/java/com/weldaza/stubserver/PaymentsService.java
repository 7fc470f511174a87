/* Stand-in for the studio's servers (test code): the sales service (payments/). */
package com.weldaza.stubserver;

/**
 * The sales service (catalog, cart, payments). The app's sales client has no calls yet, so every
 * path answers 404 in the service's error form: a JSON array of {code, message}.
 */
final class PaymentsService extends ServiceBase {

    PaymentsService(StudioState state) {
        super(state);
    }

    @Override
    public Object serve(Call call) {
        com.google.gson.JsonArray errors = new com.google.gson.JsonArray();
        com.google.gson.JsonObject error = new com.google.gson.JsonObject();
        error.addProperty("code", "NotFound");
        error.addProperty("message", "No such sales call: " + call.method + " " + call.path);
        errors.add(error);
        throw new HttpError(404, errors);
    }
}
