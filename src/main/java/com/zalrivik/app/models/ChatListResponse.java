/*
 * Chats listed under chats, each with a friend and a last-message summary.
 */
package com.zalrivik.app.models;

import java.util.List;

public class ChatListResponse {
    public List<ChatItem> chats;
    public String error;

    /**
     * last_message_time and unread are boxed Long and Boolean and can be null, so check them
     * before unboxing.
     */
    public static class ChatItem {
        public String  friend_uid;
        public String  friend_name;
        public String  last_message;
        public Long    last_message_time;
        public String  chat_id;
        public Boolean unread;
    }
}
