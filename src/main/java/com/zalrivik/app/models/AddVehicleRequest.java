/*
 * Vehicle payload with model, plate, driver name, and a lat/lng position with its label.
 */
package com.zalrivik.app.models;

public class AddVehicleRequest {
    public String model;
    public String plate_number;
    public String driver_name;
    public double lat;
    public double lng;
    public String location_name;
}
