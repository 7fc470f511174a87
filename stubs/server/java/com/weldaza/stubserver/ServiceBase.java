/* Stand-in for the studio's servers (test code): what the services share. */
package com.weldaza.stubserver;

/**
 * Base of the services: finds the caller's token, user and site, answering 401 for a missing,
 * unknown or expired bearer token, 401 for a guest where a user is needed, and 400/404 for a
 * missing or unknown site.
 */
abstract class ServiceBase {

    final StudioState state;

    ServiceBase(StudioState state) {
        this.state = state;
    }

    /** The valid token of the call's bearer header. */
    StudioState.IssuedToken token(Call call) {
        String bearer = call.bearer();
        if (bearer == null) {
            throw new HttpError(401, Json.message("Authorization has been denied for this request."));
        }
        StudioState.IssuedToken token = state.findToken(bearer);
        if (token == null) {
            throw new HttpError(401, Json.message("The access token is unknown or has expired."));
        }
        return token;
    }

    /** The signed-in account of the call's bearer token. */
    StudioData.Account user(Call call) {
        return user(token(call));
    }

    StudioData.Account user(StudioState.IssuedToken token) {
        if (token.isGuest()) {
            throw new HttpError(401, Json.message("This call needs a signed-in user."));
        }
        StudioData.Account account = state.getAccount(token.userId);
        if (account == null) {
            throw new HttpError(401, Json.message("The token's user no longer exists."));
        }
        return account;
    }

    /** The signed-in account, which must be the one a path names. */
    StudioData.Account user(Call call, String pathUserId) {
        StudioData.Account account = user(call);
        if (!"me".equals(pathUserId) && Call.parseId(pathUserId) != account.userId) {
            throw new HttpError(403, Json.message("The token does not belong to user " + pathUserId + "."));
        }
        return account;
    }

    /** The studio site of the call's SiteId header. */
    StudioData.Gym site(Call call) {
        String siteId = call.header("SiteId");
        if (siteId == null || siteId.isEmpty()) {
            throw new HttpError(400, Json.errorCode(329, "A SiteId header is required."));
        }
        int id;
        try {
            id = Integer.parseInt(siteId.trim());
        } catch (NumberFormatException e) {
            throw new HttpError(400, Json.errorCode(329, "SiteId must be a number."));
        }
        StudioData.Gym gym = state.gymBySite(id);
        if (gym == null) {
            throw new HttpError(404, Json.message("There is no site " + siteId + "."));
        }
        return gym;
    }

    static HttpError notFound(String what) {
        return new HttpError(404, Json.message(what + " was not found."));
    }
}
