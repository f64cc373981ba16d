/*
 * Pairs a friend uid with a new friend type; the constructor copies both arguments unchanged.
 */
package com.zalrivik.app.models;

public class UpdateFriendTypeBody {
    public String friend_uid;
    public String friend_type;

    public UpdateFriendTypeBody(String friendUid, String friendType) {
        this.friend_uid  = friendUid;
        this.friend_type = friendType;
    }
}
