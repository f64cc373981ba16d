/*
 * Holds a list of tag summaries or an error message; each item's lat and lng are boxed Double and
 * can be null.
 */
package com.zalrivik.app.models;

import java.util.List;

public class TagsResponse {
    public List<TagItem> tags;
    public String error;

    public static class TagItem {
        public int id;
        public String name;
        public String tag_type;
        public int battery;
        public String signal_strength;
        public String icon;
        public Double lat;
        public Double lng;
        public String location_name;
    }
}
