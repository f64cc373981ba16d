// Stand-in for Firebase Cloud Messaging's RemoteMessage, used under Robolectric here: one push,
// with its data payload and, when it has one, its notification title and body. A host or test
// builds it to deliver a push to the app's FirebaseMessagingService.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    /** A data-only push. */
    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
        this.notification = null;
    }

    /** A push with a notification payload as well as data. */
    public RemoteMessage(Map<String, String> data, String title, String body) {
        this.data = new HashMap<>(data);
        this.notification = new Notification(title, body);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
