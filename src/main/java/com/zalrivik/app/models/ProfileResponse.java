/*
 * One user's profile under user, or an error string.
 */
package com.zalrivik.app.models;

// The backend returns: {"error":"", "user":{...}}
public class ProfileResponse {
    public ProfileData user;
    public String error;

    /**
     * Profile with identity, plan, credits, location, social handles, referral codes, phone and
     * the tracking setting.
     */
    public static class ProfileData {
        public String uid;
        public String name;
        public String email;
        public String role;
        public String plan;
        public String profile_picture;
        public int credit_points;

        // Location
        public Double lat;
        public Double lng;
        public String location_name;
        /**
         * speed is a boxed Float and, like lat, lng and location_last_update, may be null.
         */
        public Float speed;

        public Long   location_last_update;

        // Social fields
        public String social_whatsapp;
        public String social_telegram;
        public String social_facebook;
        public String social_instagram;
        public String social_tiktok;
        public String social_x;

        public String my_referral;

        /**
         * allow_tracking is an int flag, matching the 1 or 0 that AllowTrackingBody sends.
         */
        public int allow_tracking;
        public String referral;

        public String phone;
        public boolean is_connected;
    }
}
