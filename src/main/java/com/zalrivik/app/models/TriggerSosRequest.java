/*
 * Carries an SOS trigger's coordinates, place name and slot index, plus an optional stream channel
 * id.
 */
package com.zalrivik.app.models;

public class TriggerSosRequest {
    public Double lat;
    public Double lng;
    public String location_name;
    public int slot_index;
    public String stream_channel_id;

    /**
     * Sets stream_channel_id to null, so this form gives the same object as passing null to the
     * five-argument constructor.
     */
    public TriggerSosRequest(Double lat, Double lng, String location_name, int slot_index) {
        this.lat = lat;
        this.lng = lng;
        this.location_name = location_name;
        this.slot_index = slot_index;
        this.stream_channel_id = null;
    }

    public TriggerSosRequest(Double lat, Double lng, String location_name, int slot_index, String stream_channel_id) {
        this.lat = lat;
        this.lng = lng;
        this.location_name = location_name;
        this.slot_index = slot_index;
        this.stream_channel_id = stream_channel_id;
    }
}
