/*
 * Request body naming the SOS slot to resolve by its string slot_id.
 */
package com.zalrivik.app.models;

public class ResolveSosRequest {
    public String slot_id;

    public ResolveSosRequest(String slot_id) {
        this.slot_id = slot_id;
    }
}
