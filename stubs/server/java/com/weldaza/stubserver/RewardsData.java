/* Stand-in for the rewards (Perkville) service (test code): the shape of its seed data. */
package com.weldaza.stubserver;

import java.util.ArrayList;
import java.util.List;

/**
 * The studio's rewards program as the stand-in rewards service keeps it (the "rewards" section of
 * studio-data.json): the app's API key and the studio site the program belongs to, the members by
 * e-mail with the points they have earned, the perks with their point values, the vouchers issued
 * for redeemed perks, and the invitations members sent.
 */
public class RewardsData {

    /** The key the app must send (X-Api-Key). */
    public String apiKey;
    /** The studio site whose clients can join. */
    public int siteId;
    /** Days a newly issued voucher is valid. */
    public int voucherDays = 90;
    public List<Member> members = new ArrayList<>();
    public List<Perk> perks = new ArrayList<>();
    public List<Voucher> vouchers = new ArrayList<>();
    public List<Invitation> invitations = new ArrayList<>();

    public static class Member {
        public String email;
        public String firstName;
        public String lastName;
        public int points;
        /** A member who left the program stays on file, inactive. */
        public boolean active = true;
    }

    /** A way to earn points (earn) or a perk the points buy (redeem). */
    public static class Perk {
        public long id;
        public String title;
        public int points;
        public boolean earn;
        public boolean redeem;
    }

    public static class Voucher {
        public long id;
        /** The member's e-mail address. */
        public String email;
        public long perkId;
        public String title;
        public String code;
        /** The day it expires, as an offset from the day the data is loaded. */
        public int expiresDayOffset;
    }

    public static class Invitation {
        /** The inviting member's e-mail address. */
        public String from;
        public String email;
    }

    /** The member with the e-mail address (case ignored), or null. */
    public Member member(String email) {
        for (Member member : members) {
            if (member.email.equalsIgnoreCase(email)) {
                return member;
            }
        }
        return null;
    }
}
