/*
 * Whether a chat exists, its chat_id, and an error string.
 */
package com.zalrivik.app.models;

public class ChatInfoResponse {
    public boolean exists;
    public String  chat_id;
    public String  error;
}
