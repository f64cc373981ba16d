/*
 * Request body carrying one notification id as a long.
 */
package com.zalrivik.app.models;

public class NotificationIdBody {
    public long notification_id;

    public NotificationIdBody(long notification_id) {
        this.notification_id = notification_id;
    }
}
