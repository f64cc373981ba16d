/*
 * Request body naming a friend and the tag value to remove, the same shape as AddFriendTagBody.
 */
package com.zalrivik.app.models;

public class RemoveFriendTagBody {

    public String friend_uid;
    public String tag_value;

    public RemoveFriendTagBody(String friend_uid, String tag_value) {
        this.friend_uid = friend_uid;
        this.tag_value  = tag_value;
    }
}
