/*
 * Sends one friend uid under both the friend_uid and target_uid keys.
 */
package com.zalrivik.app.models;

public class FriendUidBody {
    public String friend_uid;
    public String target_uid;

    public FriendUidBody(String friend_uid) {
        this.friend_uid = friend_uid;
        this.target_uid = friend_uid;
    }
}
