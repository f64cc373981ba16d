/*
 * Request body carrying a single message id as a long.
 */
package com.zalrivik.app.models;

public class MessageIdBody {
    public long message_id;

    public MessageIdBody(long message_id) {
        this.message_id = message_id;
    }
}
