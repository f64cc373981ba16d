/*
 * Chat messages under messages, or an error.
 */
package com.zalrivik.app.models;

import java.util.List;
import java.util.Map;

public class MessagesResponse {
    public List<MessageItem> messages;
    public String error;

    /**
     * deleted, edited and seen are int flags rather than booleans, and reactions maps string keys
     * to string values.
     */
    public static class MessageItem {
        public long   id;
        public String text;
        public long   timestamp;
        public String sender_uid;
        public String chat_id;
        public Map<String, String> reactions;
        public int    deleted;
        public int    edited;

        public int    seen;
    }
}
