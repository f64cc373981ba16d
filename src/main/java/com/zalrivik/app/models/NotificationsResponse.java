/*
 * Notifications under notifications, or an error.
 */
package com.zalrivik.app.models;

import java.util.List;

public class NotificationsResponse {
    public List<NotifItem> notifications;
    public String error;

    /**
     * Every field is boxed, so any of them may be null; is_read is an Integer, not a Boolean.
     */
    public static class NotifItem {
        public Long    id;
        public String  type;
        public String  title;
        public String  subtitle;
        public String  related_uid;
        public Integer is_read;
        public Long    created_at;
    }
}
