/*
 * Request body naming a friend by uid and the tag value to attach to that friend.
 */
package com.zalrivik.app.models;

public class AddFriendTagBody {

    public String friend_uid;
    public String tag_value;

    public AddFriendTagBody(String friend_uid, String tag_value) {
        this.friend_uid = friend_uid;
        this.tag_value  = tag_value;
    }
}
