/*
 * Past location points, each with position, speed, label and a long timestamp.
 */
package com.zalrivik.app.models;

import java.util.List;

public class LocationHistoryResponse {
    public List<HistoryPoint> points;
    public String error;

    public static class HistoryPoint {
        public double lat;
        public double lng;
        public double speed;
        public String location_name;
        public long   timestamp;
    }
}
