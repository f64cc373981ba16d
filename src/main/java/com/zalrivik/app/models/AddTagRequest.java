/*
 * Tag payload with its type, name, icon, a lat/lng point and a location label.
 */
package com.zalrivik.app.models;

public class AddTagRequest {
    public String tag_type;
    public String name;
    public String icon;
    public double lat;
    public double lng;
    public String location_name;
}
