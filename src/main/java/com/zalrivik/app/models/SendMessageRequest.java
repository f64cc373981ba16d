/*
 * Request body with the friend's uid and the message text to send.
 */
package com.zalrivik.app.models;

public class SendMessageRequest {
    public String friend_uid;
    public String text;

    public SendMessageRequest(String friend_uid, String text) {
        this.friend_uid = friend_uid;
        this.text       = text;
    }
}
