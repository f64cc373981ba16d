/*
 * The caller's referral code, a count, and the referred users with name, picture, plan and
 * creation time.
 */
package com.zalrivik.app.models;

import java.util.List;

public class ReferralStatsResponse {
    public String my_referral;
    public int count;
    public List<ReferredUser> referred_users;
    public String error;

    public static class ReferredUser {
        public String name;
        public String profile_picture;
        public String plan;
        public long   created_at;
    }
}
