/*
 * Request body with a message's long id and its replacement text.
 */
package com.zalrivik.app.models;

public class EditMessageRequest {
    public long   message_id;
    public String text;

    public EditMessageRequest(long message_id, String text) {
        this.message_id = message_id;
        this.text       = text;
    }
}
