/* Stand-in for the rewards (Perkville) service (test code): rewards/. */
package com.weldaza.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.regex.Pattern;

/**
 * The rewards service, which is not one of the studio's servers but trusts its access tokens. Every
 * call carries the user's access token as a bearer header (401 when missing, unknown, expired or a
 * guest's). Calls of the program: GET balance, GET perks, POST redeem {perkId}, POST invitations
 * {email}; they also need the app's key in X-Api-Key (401 otherwise). Calls for a studio client:
 * POST clients/{clientId}/membership (join) and GET clients/{clientId}/vouchers, answered only for
 * the token's own client (403 otherwise). Members are known by their e-mail address. Replies are
 * {success: true, ...} or {success: false, errors: [{codeType, message}]} with the codes of the
 * app's PKVErrorCode.
 */
final class RewardsService extends ServiceBase implements StudioServer.Service {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    RewardsService(StudioState state) {
        super(state);
    }

    private RewardsData rewards() {
        return state.getData().rewards;
    }

    @Override
    public Object serve(Call call) {
        StudioData.Account account = user(call);
        if (call.is("POST", 3) && "clients".equals(call.segment(0)) && "membership".equals(call.segment(2))) {
            return join(client(call, account));
        }
        if (call.is("GET", 3) && "clients".equals(call.segment(0)) && "vouchers".equals(call.segment(2))) {
            return vouchers(client(call, account));
        }
        if (!rewards().apiKey.equals(call.header("X-Api-Key"))) {
            throw new HttpError(401, Json.message("The API key is missing or unknown."));
        }
        if (call.is("GET", 1) && "balance".equals(call.segment(0))) {
            return balance(account);
        }
        if (call.is("GET", 1) && "perks".equals(call.segment(0))) {
            return perks();
        }
        if (call.is("POST", 1) && "redeem".equals(call.segment(0))) {
            return redeem(account, Json.string(call.json(), "perkId"));
        }
        if (call.is("POST", 1) && "invitations".equals(call.segment(0))) {
            return invite(account, Json.string(call.json(), "email"));
        }
        throw new HttpError(404, Json.message("No such rewards call: " + call.method + " " + call.path));
    }

    /** The account, which must be the client the path names. */
    private StudioData.Account client(Call call, StudioData.Account account) {
        if (!call.segment(1).equals(account.clientId)) {
            throw new HttpError(403, Json.message("The token does not belong to client " + call.segment(1) + "."));
        }
        return account;
    }

    /** BALANCE: the membership of the account's e-mail address; unsuccessful for a non-member. */
    private Object balance(StudioData.Account account) {
        RewardsData.Member member = rewards().member(account.email);
        if (member == null) {
            return failure("PKVNotMemberError", account.email + " is not a member of the rewards program.");
        }
        JsonObject entity = new JsonObject();
        entity.addProperty("active", member.active);
        entity.addProperty("balance", member.points);
        entity.addProperty("firstName", member.firstName);
        entity.addProperty("lastName", member.lastName);
        entity.addProperty("email", member.email);
        JsonObject reply = success();
        reply.add("entity", entity);
        return reply;
    }

    /** PERKS: every perk of the program, in the data's order. */
    private Object perks() {
        JsonArray perks = new JsonArray();
        for (RewardsData.Perk perk : rewards().perks) {
            perks.add(Json.tree(perk));
        }
        JsonObject reply = success();
        reply.add("perks", perks);
        return reply;
    }

    /**
     * REDEEM: an active member pays a redeem perk's points and gets a voucher for it, valid for the
     * program's voucher days.
     */
    private Object redeem(StudioData.Account account, String perkId) {
        RewardsData.Member member = rewards().member(account.email);
        if (member == null || !member.active) {
            return failure("PKVNotMemberError", "Join the rewards program to redeem points.");
        }
        RewardsData.Perk perk = null;
        for (RewardsData.Perk candidate : rewards().perks) {
            if (String.valueOf(candidate.id).equals(perkId) && candidate.redeem) {
                perk = candidate;
            }
        }
        if (perk == null) {
            return failure("PKVNotFoundError", "There is no perk " + perkId + " to redeem.");
        }
        if (member.points < perk.points) {
            return failure("PKVNotEnoughPointsError", "You need " + (perk.points - member.points) + " more points.");
        }
        member.points -= perk.points;
        RewardsData.Voucher voucher = new RewardsData.Voucher();
        voucher.id = state.newId();
        voucher.email = member.email;
        voucher.perkId = perk.id;
        voucher.title = perk.title;
        voucher.code = "HCP-" + voucher.id;
        voucher.expiresDayOffset = rewards().voucherDays;
        rewards().vouchers.add(voucher);
        JsonObject reply = success();
        reply.add("voucher", voucherJson(voucher));
        return reply;
    }

    /** INVITATIONS: an active member invites a friend who is not a member yet. */
    private Object invite(StudioData.Account account, String email) {
        RewardsData.Member member = rewards().member(account.email);
        if (member == null || !member.active) {
            return failure("PKVNotMemberError", "Join the rewards program to invite friends.");
        }
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            return failure("PKVInvalidEmailError", "\"" + email + "\" is not a valid e-mail address.");
        }
        if (rewards().member(email.trim()) != null) {
            return failure("PKVAlreadyMemberError", email.trim() + " is already a member.");
        }
        RewardsData.Invitation invitation = new RewardsData.Invitation();
        invitation.from = member.email;
        invitation.email = email.trim();
        rewards().invitations.add(invitation);
        return success();
    }

    /** MEMBERSHIP: the client of the program's site joins under the account's e-mail address. */
    private Object join(StudioData.Account account) {
        if (!account.siteIds.contains(rewards().siteId)) {
            throw new HttpError(404, Json.message("Client " + account.clientId + " is not a client of the program's studio."));
        }
        RewardsData.Member member = rewards().member(account.email);
        if (member != null && member.active) {
            return failure("PKVAlreadyMemberError", account.email + " is already a member.");
        }
        if (member == null) {
            member = new RewardsData.Member();
            member.email = account.email;
            rewards().members.add(member);
        }
        member.firstName = account.firstName;
        member.lastName = account.lastName;
        member.active = true;
        return success();
    }

    /** VOUCHERS: the member's vouchers in the order they were issued; none for a non-member. */
    private Object vouchers(StudioData.Account account) {
        JsonArray vouchers = new JsonArray();
        for (RewardsData.Voucher voucher : rewards().vouchers) {
            if (voucher.email.equalsIgnoreCase(account.email)) {
                vouchers.add(voucherJson(voucher));
            }
        }
        JsonObject reply = success();
        reply.add("expanded", vouchers);
        return reply;
    }

    /** model.PKVVoucher: expiring at the end of its day. */
    private JsonObject voucherJson(RewardsData.Voucher voucher) {
        JsonObject out = new JsonObject();
        out.addProperty("title", voucher.title);
        out.addProperty("code", voucher.code);
        out.addProperty("expirationDate", Json.format(state.at(voucher.expiresDayOffset, "23:59")));
        return out;
    }

    private static JsonObject success() {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        return reply;
    }

    private static JsonObject failure(String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("codeType", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject reply = new JsonObject();
        reply.addProperty("success", false);
        reply.add("errors", errors);
        return reply;
    }
}
