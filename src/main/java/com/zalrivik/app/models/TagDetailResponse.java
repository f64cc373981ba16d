/*
 * Holds one tag's details or an error message as a reply object; lat and lng are boxed Double, so
 * either can be null.
 */
package com.zalrivik.app.models;

public class TagDetailResponse {
    public TagDetail tag;
    public String error;

    public static class TagDetail {
        public int id;
        public String name;
        public String tag_type;
        public int battery;
        public String signal_strength;
        public String icon;
        public Double lat;
        public Double lng;
        public String location_name;
        public long created_at;
    }
}
