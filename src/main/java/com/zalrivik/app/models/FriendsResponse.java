/*
 * Friends list, each entry with contact handles, location, tags and SOS state.
 */
package com.zalrivik.app.models;

import java.util.List;

public class FriendsResponse {
    public List<FriendItem> friends;
    public String error;

    /**
     * Boxed fields such as lat, lng, connected_since, location_last_update and is_sos_active may
     * be null, so unbox them only after a null check.
     */
    public static class FriendItem {
        public String uid;
        public String name;
        public String profile_picture;
        public String social_whatsapp;
        public String social_telegram;
        public Long   connected_since;
        public Double lat;
        public Double lng;
        public String location_name;
        public Long   location_last_update;
        public List<String> friend_tags;
        public Boolean is_sos_active;
    }
}
