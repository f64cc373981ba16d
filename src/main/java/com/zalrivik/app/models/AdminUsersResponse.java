/*
 * User rows for an admin list, or an error string.
 */
package com.zalrivik.app.models;

import java.util.List;

public class AdminUsersResponse {
    public List<AdminUserItem> users;
    public String error;

    /**
     * One user row; credit_points is a primitive int, so it stays 0 when never set.
     */
    public static class AdminUserItem {
        public String uid;
        public String name;
        public String email;
        public String plan;
        public String role;
        public int credit_points;
        public String profile_picture;
    }
}
