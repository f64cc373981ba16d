/*
 * Request body naming the recipient uid of a friend request.
 */
package com.zalrivik.app.models;

public class SendFriendRequestBody {
    public String to_uid;

    public SendFriendRequestBody(String to_uid) {
        this.to_uid = to_uid;
    }
}
