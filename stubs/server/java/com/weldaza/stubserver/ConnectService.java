/* Stand-in for the studio's servers (test code): the account service (connect/). */
package com.weldaza.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;

/**
 * The account service: the signed-in user and their sites, account creation (plain, Facebook,
 * legacy conversion) and cancellation, profile, stored cards, password reset, e-mail checks, countries and the
 * ratings of visits. Paths are those of ApiUrls below connect/.
 */
final class ConnectService extends ServiceBase implements StudioServer.Service {

    ConnectService(StudioState state) {
        super(state);
    }

    @Override
    public Object serve(Call call) {
        String first = call.segment(0);
        if ("users".equals(first)) {
            return users(call);
        }
        if ("countries".equals(first)) {
            return countries(call);
        }
        if ("reviews".equals(first) && call.is("POST", 1)) {
            return postReview(call);
        }
        throw new HttpError(404, Json.message("No such account call."));
    }

    // ---- users -------------------------------------------------------------------------------

    private Object users(Call call) {
        int n = call.segments.length;
        String second = call.segment(1);
        if (call.is("POST", 1)) {
            return submitUser(call);
        }
        if (n == 2 && "sync".equals(second) && call.is("POST", 2)) {
            return syncUser(call);
        }
        if (n == 2 && "lookup".equals(second) && call.is("GET", 2)) {
            return lookupEmail(call);
        }
        if (n == 2 && "engage".equals(second) && call.is("POST", 2)) {
            return registerEngageUser(call);
        }
        if (n == 2 && "passwordreset".equals(second) && call.is("POST", 2)) {
            return passwordReset(call);
        }
        if (n == 3 && "thirdparty".equals(second) && call.is("POST", 3)) {
            if ("signup".equals(call.segment(2))) {
                return signUpWithThirdParty(call);
            }
            if ("link".equals(call.segment(2))) {
                return linkThirdParty(call);
            }
        }
        if (n == 2 && "me".equals(second) && call.is("GET", 2)) {
            return Views.user(user(call));
        }
        if (n == 3 && "me".equals(second)) {
            String third = call.segment(2);
            if ("sites".equals(third)) {
                return sites(call);
            }
            if ("sync".equals(third) && call.is("POST", 3)) {
                user(call);
                return Reply.of(200, null);
            }
            if ("activate".equals(third) && call.is("POST", 3)) {
                StudioData.Account account = user(call);
                if (!account.verified) {
                    state.sentMails.add("verify-email:" + account.email);
                }
                return Reply.of(200, null);
            }
        }
        if (n >= 3 && second != null && second.matches("\\d+")) {
            return userById(call, second);
        }
        throw new HttpError(404, Json.message("No such user call."));
    }

    /** POST users: creates an account at the SiteId header's site; replies the new client id. */
    private Object submitUser(Call call) {
        token(call);
        StudioData.Gym gym = site(call);
        JsonObject body = call.json();
        String username = Json.string(body, "username", "email");
        String password = Json.string(body, "password");
        if (username == null || username.trim().isEmpty() || password == null || password.isEmpty()) {
            throw new HttpError(400, Json.message("A username and a password are required."));
        }
        if (state.findAccount(username) != null) {
            throw new HttpError(409, Json.message("An account with this username already exists."));
        }
        StudioData.Account account = new StudioData.Account();
        account.userId = (int) state.newId();
        account.clientId = String.valueOf(state.newId());
        account.siteIds.add(gym.siteId);
        account.username = username.trim();
        account.email = username.contains("@") ? username.trim() : Json.string(body, "email");
        account.password = password;
        account.firstName = Json.string(body, "firstName");
        account.lastName = Json.string(body, "lastName");
        account.address = Json.string(body, "address");
        account.city = Json.string(body, "city");
        account.state = Json.string(body, "state");
        account.postalCode = Json.string(body, "postalCode");
        account.gender = Json.string(body, "gender");
        account.country = Json.string(body, "country");
        account.phone = Json.string(body, "phone");
        account.birthDate = Json.string(body, "birthDate");
        account.marketingOptIn = body.has("marketingOptIn") && body.get("marketingOptIn").getAsBoolean();
        account.verified = false;
        state.getData().accounts.add(account);
        return Integer.parseInt(account.clientId);
    }

    /** POST users/sync {username}: 404 when no account has the username. */
    private Object syncUser(Call call) {
        token(call);
        String username = Json.string(call.json(), "username");
        StudioData.Account account = state.findAccount(username);
        if (account == null || account.legacy) {
            throw notFound("The user " + username);
        }
        return Reply.of(200, null);
    }

    /** GET users/lookup?email=: 200 when an account uses the address, 404 when it is free. */
    private Object lookupEmail(Call call) {
        token(call);
        String email = call.query.get("email");
        if (email == null || state.findAccount(email) == null) {
            throw notFound("The e-mail address");
        }
        return Reply.of(200, null);
    }

    /**
     * POST users/engage: converts a studio client (signed in at the site with a site token and
     * the password) to an account of this service, linking the site; it then signs in with its
     * e-mail address. Errors carry ErrorCode 329 (a site token is required), 354 (no such client)
     * or 618 (the password does not meet the service's rule: a new one must be given).
     */
    private Object registerEngageUser(Call call) {
        token(call);
        StudioData.Gym gym = site(call);
        JsonObject body = call.json();
        StudioState.IssuedToken siteToken = state.findToken(Json.string(body, "accessToken"));
        if (siteToken == null || siteToken.siteId == null) {
            throw new HttpError(400, Json.errorCode(329, "The client must sign in at the site first."));
        }
        StudioData.Account account = siteToken.isGuest() ? null : state.getAccount(siteToken.userId);
        if (account == null) {
            throw new HttpError(400, Json.errorCode(354, "There is no client with these credentials."));
        }
        String password = Json.string(body, "password");
        if (!isStrongPassword(password)) {
            throw new HttpError(400, Json.errorCode(618,
                    "Choose a new password of at least 8 characters with letters and digits."));
        }
        if (!account.siteIds.contains(gym.siteId)) {
            account.siteIds.add(gym.siteId);
        }
        // the converted account signs in with its e-mail address and the password given
        account.password = password;
        if (account.email != null) {
            account.username = account.email;
        }
        account.legacy = false;
        return Views.user(account);
    }

    /** The account service's password rule: 8 characters or more, with a letter and a digit. */
    private static boolean isStrongPassword(String password) {
        return password != null && password.length() >= 8 && password.matches(".*[A-Za-z].*")
                && password.matches(".*\\d.*");
    }

    /** POST users/passwordreset: the raw body is the address; the reset mail is recorded. */
    private Object passwordReset(Call call) {
        site(call);
        String email = call.body.trim();
        if (email.startsWith("\"") && email.endsWith("\"") && email.length() >= 2) {
            email = email.substring(1, email.length() - 1);
        }
        StudioData.Account account = state.findAccount(email);
        if (account == null) {
            throw notFound("The e-mail address");
        }
        state.sentMails.add("password-reset:" + account.email);
        return Reply.of(200, null);
    }

    /** POST users/thirdparty/signup: a new account for a known Facebook user not linked yet (409). */
    private Object signUpWithThirdParty(Call call) {
        token(call);
        StudioData.Gym gym = site(call);
        JsonObject body = call.json();
        String facebookToken = Json.string(body, "token");
        StudioData.FacebookToken known = facebook(facebookToken);
        if (state.findAccountByFacebookToken(facebookToken) != null) {
            throw new HttpError(409, Json.message("This Facebook user is already linked to an account."));
        }
        StudioData.Account account = new StudioData.Account();
        account.userId = (int) state.newId();
        account.clientId = String.valueOf(state.newId());
        account.siteIds.add(gym.siteId);
        account.username = known.email != null ? known.email : "facebook-" + known.facebookId;
        account.email = known.email;
        account.firstName = known.firstName;
        account.lastName = known.lastName;
        account.facebookId = known.facebookId;
        account.verified = known.email != null;
        state.getData().accounts.add(account);
        return providerReply(body);
    }

    /** POST users/thirdparty/link: links a known Facebook user to the signed-in account. */
    private Object linkThirdParty(Call call) {
        StudioData.Account account = user(call);
        site(call);
        JsonObject body = call.json();
        String facebookToken = Json.string(body, "token");
        StudioData.FacebookToken known = facebook(facebookToken);
        StudioData.Account linked = state.findAccountByFacebookToken(facebookToken);
        if (linked != null && linked != account) {
            throw new HttpError(409, Json.message("This Facebook user is already linked to another account."));
        }
        account.facebookId = known.facebookId;
        return providerReply(body);
    }

    private StudioData.FacebookToken facebook(String facebookToken) {
        StudioData.FacebookToken known = state.facebookToken(facebookToken);
        if (known == null) {
            throw new HttpError(401, Json.message("The Facebook token is not valid."));
        }
        return known;
    }

    private static JsonObject providerReply(JsonObject body) {
        JsonObject reply = new JsonObject();
        reply.addProperty("type", Json.string(body, "type"));
        reply.addProperty("token", Json.string(body, "token"));
        reply.addProperty("success", true);
        return reply;
    }

    /**
     * users/me/sites: GET lists the account's sites; POST and PUT link the SiteId header's site,
     * and PUT sends an account not yet verified its activation mail again.
     */
    private Object sites(Call call) {
        StudioData.Account account = user(call);
        if ("GET".equals(call.method)) {
            JsonArray sites = new JsonArray();
            for (int siteId : account.siteIds) {
                StudioData.Gym gym = state.gymBySite(siteId);
                JsonObject site = new JsonObject();
                site.addProperty("siteId", siteId);
                if (gym != null) {
                    site.addProperty("name", gym.name);
                }
                sites.add(site);
            }
            return sites;
        }
        if ("POST".equals(call.method) || "PUT".equals(call.method)) {
            StudioData.Gym gym = site(call);
            if (!account.siteIds.contains(gym.siteId)) {
                account.siteIds.add(gym.siteId);
            }
            if ("PUT".equals(call.method) && !account.verified) {
                state.sentMails.add("verify-email:" + account.email);
            }
            return Reply.of(200, null);
        }
        throw new HttpError(405, Json.message("Method not allowed."));
    }

    /** users/{id}/...: profile, stored cards, ratings, and cancelling the account (it is closed). */
    private Object userById(Call call, String id) {
        String action = call.segment(2);
        StudioData.Account account = user(call, id);
        if ("cancel".equals(action) && call.is("POST", 3)) {
            state.getData().accounts.remove(account);
            return Reply.of(200, null);
        }
        if ("profile".equals(action) && call.is("PUT", 3)) {
            updateProfile(account, call.json());
            return Reply.of(200, null);
        }
        if ("billinginfo".equals(action)) {
            if (call.is("GET", 3)) {
                JsonArray cards = new JsonArray();
                for (StudioData.Card card : account.cards) {
                    cards.add(Json.tree(card));
                }
                return cards;
            }
            if (call.is("DELETE", 4)) {
                long cardId = Call.parseId(call.segment(3));
                for (Iterator<StudioData.Card> it = account.cards.iterator(); it.hasNext(); ) {
                    if (it.next().id == cardId) {
                        it.remove();
                        return Reply.of(200, null);
                    }
                }
                throw notFound("The card");
            }
        }
        if ("ratings".equals(action) && call.is("GET", 3)) {
            JsonArray out = new JsonArray();
            for (StudioData.RatingEntry rating : state.getRatings(account.userId)) {
                out.add(Views.rating(rating));
            }
            return out;
        }
        throw new HttpError(404, Json.message("No such user call."));
    }

    private static void updateProfile(StudioData.Account account, JsonObject body) {
        account.firstName = keep(body, "firstName", account.firstName);
        account.lastName = keep(body, "lastName", account.lastName);
        account.address = keep(body, "address", account.address);
        account.city = keep(body, "city", account.city);
        account.state = keep(body, "state", account.state);
        account.postalCode = keep(body, "postalCode", account.postalCode);
        account.gender = keep(body, "gender", account.gender);
        account.country = keep(body, "country", account.country);
        account.phone = keep(body, "phone", account.phone);
        account.birthDate = keep(body, "birthDate", account.birthDate);
        JsonElement optIn = body.get("marketingOptIn");
        if (optIn != null && optIn.isJsonPrimitive()) {
            account.marketingOptIn = optIn.getAsBoolean();
        }
        String password = Json.string(body, "password");
        if (password != null && !password.isEmpty()) {
            account.password = password;
        }
    }

    private static String keep(JsonObject body, String name, String current) {
        String value = Json.string(body, name);
        return value != null ? value : current;
    }

    // ---- countries ---------------------------------------------------------------------------

    private Object countries(Call call) {
        token(call);
        if (call.is("GET", 1)) {
            JsonArray out = new JsonArray();
            for (StudioData.Country country : state.getData().countries) {
                out.add(Views.region(country.id, country.code, country.name));
            }
            return out;
        }
        if (call.is("GET", 3) && "provinces".equals(call.segment(2))) {
            int countryId = Call.parseId(call.segment(1));
            for (StudioData.Country country : state.getData().countries) {
                if (country.id == countryId) {
                    JsonArray out = new JsonArray();
                    for (StudioData.Province province : country.provinces) {
                        out.add(Views.region(province.id, province.code, province.name));
                    }
                    return out;
                }
            }
            throw notFound("The country");
        }
        throw new HttpError(404, Json.message("No such country call."));
    }

    /** POST reviews: the user's rating of one of their visits (a second review replaces the first). */
    private Object postReview(Call call) {
        StudioData.Account account = user(call);
        JsonObject body = call.json();
        String visitText = Json.string(body, "visitId", "VisitId", "siteVisitId");
        if (visitText == null) {
            throw new HttpError(400, Json.message("visitId is required."));
        }
        long visitId = Long.parseLong(visitText);
        StudioData.VisitEntry visit = state.visit(visitId);
        if (visit == null || !visit.clientId.equals(account.clientId)) {
            throw notFound("The visit");
        }
        StudioData.RatingEntry rating = null;
        for (StudioData.RatingEntry existing : state.getRatings(account.userId)) {
            if (existing.visitId == visitId) {
                rating = existing;
            }
        }
        if (rating == null) {
            rating = new StudioData.RatingEntry();
            rating.id = state.newId();
            rating.userId = account.userId;
            rating.visitId = visitId;
            state.getData().ratings.add(rating);
        }
        String score = Json.string(body, "rating", "Rating", "stars");
        rating.rating = score == null ? rating.rating : (int) Double.parseDouble(score);
        String review = Json.string(body, "review", "Review", "text", "comment");
        rating.review = review == null ? rating.review : review;
        return Reply.of(200, null);
    }
}
