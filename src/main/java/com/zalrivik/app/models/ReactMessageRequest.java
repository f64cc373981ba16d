/*
 * Request body pairing a message id with the emoji to react with.
 */
package com.zalrivik.app.models;

public class ReactMessageRequest {
    public long   message_id;
    public String emoji;

    public ReactMessageRequest(long message_id, String emoji) {
        this.message_id = message_id;
        this.emoji      = emoji;
    }
}
