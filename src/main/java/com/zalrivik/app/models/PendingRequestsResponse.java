/*
 * Pending requests, each with the requester's id, name, uid, picture and joined_at time, or an
 * error.
 */
package com.zalrivik.app.models;

import java.util.List;

public class PendingRequestsResponse {

    public List<PendingItem> requests;
    public String error;

    public static class PendingItem {
        public int id;
        public String name;
        public String uid;
        public String profile_picture;
        public long   joined_at;
    }
}
