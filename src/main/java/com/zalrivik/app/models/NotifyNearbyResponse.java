/*
 * Outcome of a nearby notify call with how many notices were sent.
 */
package com.zalrivik.app.models;

public class NotifyNearbyResponse {
    public boolean success;
    public int sent_count;
    public String error;
}
