/*
 * User search hits with uid, name, email and picture, or an error.
 */
package com.zalrivik.app.models;

import java.util.List;

public class SearchUsersResponse {
    public List<UserItem> users;
    public String error;

    public static class UserItem {
        public String uid;
        public String name;
        public String email;
        public String profile_picture;
    }
}
