package com.zalrivik.app.models;

/**
 * Body of update_profile.php. The keys are the ProfileData fields the account editor changes.
 * Gson leaves out null fields, so only the keys that are set reach the server.
 */
public class UpdateProfileRequest {
    public String name;
    public String phone;
    public String referral;
    public String social_whatsapp;
    public String social_telegram;
    public String social_facebook;
    public String social_instagram;
    public String social_tiktok;
    public String social_x;
}
