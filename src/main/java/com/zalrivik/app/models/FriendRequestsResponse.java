/*
 * Incoming friend requests with sender uid, name, picture and creation time, or an error.
 */
package com.zalrivik.app.models;

import java.util.List;

public class FriendRequestsResponse {
    public List<RequestItem> requests;
    public String error;

    public static class RequestItem {
        public int    id;
        public String from_uid;
        public String from_name;
        public String from_profile_picture;
        public long   created_at;
    }
}
