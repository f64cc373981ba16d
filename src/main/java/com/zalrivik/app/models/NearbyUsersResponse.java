/*
 * Nearby users, with a count beside the list and each user's distance in km.
 */
package com.zalrivik.app.models;

import java.util.List;

public class NearbyUsersResponse {
    public int count;
    public List<NearbyUser> users;
    public String error;

    public static class NearbyUser {
        public String uid;
        public String name;
        public String profile_picture;
        public double distance_km;
    }
}
