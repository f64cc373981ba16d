/*
 * Sends the tracking choice as an int: true becomes 1 and false becomes 0.
 */
package com.zalrivik.app.models;

public class AllowTrackingBody {
    public int allow;

    public AllowTrackingBody(boolean allow) {
        this.allow = allow ? 1 : 0;
    }
}
