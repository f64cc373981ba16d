/*
 * Carries a location update made of coordinates, a place name, a speed and a history flag.
 */
package com.zalrivik.app.models;

public class UpdateLocationRequest {
    public double lat;
    public double lng;
    public String location_name;
    public float speed;
    public boolean save_history;   // always false from this constructor

    /**
     * The speedKmh argument goes into the speed field as given, with no unit conversion.
     */
    public UpdateLocationRequest(double lat, double lng, String locationName, float speedKmh) {
        this.lat = lat;
        this.lng = lng;
        this.location_name = locationName;
        this.speed = speedKmh;
        this.save_history = false;
    }
}
