/*
 * Request body holding the target uids and one message sent to all of them.
 */
package com.zalrivik.app.models;

import java.util.List;

public class NotifyNearbyBody {
    public List<String> target_uids;
    public String message;

    public NotifyNearbyBody(List<String> target_uids, String message) {
        this.target_uids = target_uids;
        this.message     = message;
    }
}
