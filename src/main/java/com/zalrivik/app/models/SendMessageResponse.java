/*
 * Outcome of sending, with the new message's id and timestamp.
 */
package com.zalrivik.app.models;

public class SendMessageResponse {
    public String error;
    public boolean success;
    public long message_id;
    public long timestamp;
}
