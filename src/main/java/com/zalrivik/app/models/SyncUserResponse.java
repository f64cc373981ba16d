/*
 * Synced user record with uid, role, plan and phone, or an error.
 */
package com.zalrivik.app.models;

public class SyncUserResponse {

    public UserData user;
    public String error;

    public static class UserData {
        public String uid;
        public String name;
        public String email;
        public String role;
        public String plan;
        public String phone;
    }
}
