/*
 * Holds a vehicle list with total, moving and stopped counts, or an error message.
 */
package com.zalrivik.app.models;

import java.util.List;

public class VehiclesResponse {
    public List<VehicleItem> vehicles;
    public int total;
    public int moving;
    public int stopped;
    public String error;

    /**
     * Each vehicle has an int speed and an int battery, and its lat and lng are boxed Double that
     * can be null.
     */
    public static class VehicleItem {
        public int id;
        public String plate_number;
        public String model;
        public String driver_name;
        public String status;
        public int speed;
        public int battery;
        public Double lat;
        public Double lng;
        public String location_name;
    }
}
