/* Stand-in for the studio's servers (test code): JSON of the REST services' models. */
package com.weldaza.stubserver;

import com.google.gson.JsonObject;

/**
 * Builds the JSON of the REST services' replies, with the field names of the app's models in
 * com.galrelor.domain (User, UserSite, Location, Rating, WorldRegionCountry/Province).
 */
final class Views {

    private Views() {
    }

    /** domain.User: the account without its password. */
    static JsonObject user(StudioData.Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("id", account.userId);
        user.addProperty("username", account.username);
        user.addProperty("email", account.email);
        user.addProperty("firstName", account.firstName);
        user.addProperty("lastName", account.lastName);
        user.addProperty("address", account.address);
        user.addProperty("city", account.city);
        user.addProperty("state", account.state);
        user.addProperty("postalCode", account.postalCode);
        user.addProperty("gender", account.gender);
        user.addProperty("country", account.country);
        user.addProperty("phone", account.phone);
        user.addProperty("birthDate", account.birthDate);
        user.addProperty("verified", account.verified);
        user.addProperty("marketingOptIn", account.marketingOptIn);
        user.addProperty("exchangeUser", account.exchangeUser);
        return user;
    }

    /** domain.Location. */
    static JsonObject location(StudioData.Location location) {
        JsonObject out = new JsonObject();
        out.addProperty("id", location.id);
        out.addProperty("siteId", location.siteId);
        out.addProperty("name", location.name);
        out.addProperty("address", location.address);
        out.addProperty("city", location.city);
        out.addProperty("stateProvCode", location.stateProvCode);
        out.addProperty("postalCode", location.postalCode);
        out.addProperty("phone", location.phone);
        out.addProperty("latitude", location.latitude);
        out.addProperty("longitude", location.longitude);
        out.addProperty("exchangeApproved", location.exchangeApproved);
        return out;
    }

    /** domain.Rating. */
    static JsonObject rating(StudioData.RatingEntry rating) {
        JsonObject out = new JsonObject();
        out.addProperty("id", rating.id);
        out.addProperty("visitId", rating.visitId);
        out.addProperty("userId", rating.userId);
        out.addProperty("rating", rating.rating);
        out.addProperty("review", rating.review);
        return out;
    }

    /** domain.WorldRegionCountry / WorldRegionProvince. */
    static JsonObject region(int id, String code, String name) {
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.addProperty("code", code);
        out.addProperty("name", name);
        return out;
    }
}
