/*
 * Holds counts of unread chats and unread notifications, or an error message.
 */
package com.zalrivik.app.models;

public class UnreadCountsResponse {
    public int unread_chats;
    public int unread_notifications;
    public String error;
}
