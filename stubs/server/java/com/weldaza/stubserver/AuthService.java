/* Stand-in for the studio's servers (test code): the token service (auth/). */
package com.weldaza.stubserver;

import com.google.gson.JsonObject;

/**
 * The OAuth token service: POST auth/oauth/token issues tokens for the grants the app sends
 * (client_credentials for a guest, password with or without a site, facebook, refresh_token),
 * checking the app's Basic client credential first. Failed sign-ins answer 401 with an error body
 * that also carries the legacy ErrorCode (354: no such username and password).
 */
final class AuthService implements StudioServer.Service {

    private final StudioState state;

    AuthService(StudioState state) {
        this.state = state;
    }

    @Override
    public Object serve(Call call) {
        if (call.is("POST", 2) && "oauth".equals(call.segment(0)) && "token".equals(call.segment(1))) {
            return token(call);
        }
        throw new HttpError(404, Json.message("No such auth call."));
    }

    private Object token(Call call) {
        String expected = "Basic " + state.getData().auth.clientToken;
        if (!expected.equals(call.header("Authorization"))) {
            throw new HttpError(401, oauthError("invalid_client", "The client credential is missing or wrong.", 0));
        }
        JsonObject body = call.json();
        String grant = Json.string(body, "grant_type");
        if (grant == null) {
            throw new HttpError(400, oauthError("invalid_request", "grant_type is required.", 0));
        }
        StudioState.IssuedToken token;
        switch (grant) {
            case "client_credentials":
                // a guest token; extra_data "session" asks for a session token, which is a guest too
                token = state.issueToken(null, null);
                break;
            case "password":
                token = password(body);
                break;
            case "facebook":
                token = facebook(Json.string(body, "facebook_token", "token", "access_token"));
                break;
            case "refresh_token":
                token = state.refresh(Json.string(body, "refresh_token"));
                if (token == null) {
                    throw new HttpError(401, oauthError("invalid_grant", "The refresh token is unknown or used up.", 0));
                }
                break;
            default:
                throw new HttpError(400, oauthError("unsupported_grant_type", "Unknown grant_type " + grant + ".", 0));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token.accessToken);
        reply.addProperty("refresh_token", token.refreshToken);
        reply.addProperty("expires_in", state.getData().auth.tokenLifetimeSeconds);
        reply.addProperty("token_type", "Bearer");
        return reply;
    }

    /** Username (or e-mail) and password; extra_data names the site the token is for. */
    private StudioState.IssuedToken password(JsonObject body) {
        StudioData.Account account = state.findAccount(Json.string(body, "username"));
        String password = Json.string(body, "password");
        if (account == null || account.password == null || !account.password.equals(password)) {
            throw new HttpError(401, oauthError("invalid_grant", "The user name or password is incorrect.", 354));
        }
        String site = Json.string(body, "extra_data");
        if (site != null && !site.isEmpty() && !"session".equals(site)) {
            int siteId;
            try {
                siteId = Integer.parseInt(site);
            } catch (NumberFormatException e) {
                throw new HttpError(400, oauthError("invalid_request", "extra_data must be a site id.", 329));
            }
            if (state.gymBySite(siteId) == null) {
                throw new HttpError(401, oauthError("invalid_grant", "There is no site " + siteId + ".", 329));
            }
            return state.issueToken(account.userId, site);
        }
        if (account.legacy) {
            // a legacy client signs in at its site only, until it is converted
            throw new HttpError(401, oauthError("invalid_grant", "This account must sign in at its site.", 354));
        }
        return state.issueToken(account.userId, null);
    }

    /** A Facebook access token the server knows, of a Facebook id linked to an account. */
    private StudioState.IssuedToken facebook(String facebookToken) {
        if (facebookToken == null || !state.isKnownFacebookToken(facebookToken)) {
            throw new HttpError(401, oauthError("invalid_grant", "The Facebook token is not valid.", 0));
        }
        StudioData.Account account = state.findAccountByFacebookToken(facebookToken);
        if (account == null) {
            throw new HttpError(401, oauthError("invalid_grant", "No account is linked to this Facebook user.", 0));
        }
        return state.issueToken(account.userId, null);
    }

    private static JsonObject oauthError(String error, String description, int errorCode) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("error_description", description);
        if (errorCode != 0) {
            body.addProperty("ErrorCode", errorCode);
        }
        body.addProperty("Message", description);
        return body;
    }
}
