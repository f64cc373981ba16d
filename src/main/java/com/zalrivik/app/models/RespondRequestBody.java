/*
 * Request body answering one request, with the decision keyed accept rather than approve.
 */
package com.zalrivik.app.models;

public class RespondRequestBody {
    public int     request_id;
    public boolean accept;

    public RespondRequestBody(int request_id, boolean accept) {
        this.request_id = request_id;
        this.accept     = accept;
    }
}
