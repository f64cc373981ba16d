/*
 * Nearby SOS alerts, each with who raised it, where, the distance in km, connection state and a
 * stream channel id.
 */
package com.zalrivik.app.models;

import java.util.List;

public class NearbySosResponse {
    public List<NearbySosItem> alerts;
    public String error;

    public static class NearbySosItem {
        public String stream_channel_id;
        public String name;
        public double lat;
        public double lng;
        public String location_name;
        public double distance_km;
        public String profile_picture;
        public long created_at;
        public String uid;
        public boolean is_connected;
    }
}
