/*
 * Request body with a join request id and the decision, sent under the approve key.
 */
package com.zalrivik.app.models;

public class RespondJoinRequestBody {

    public int     request_id;
    public boolean approve;

    public RespondJoinRequestBody(int request_id, boolean approve) {
        this.request_id = request_id;
        this.approve    = approve;
    }
}
