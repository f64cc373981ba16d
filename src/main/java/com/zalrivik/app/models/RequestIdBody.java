/*
 * Request body carrying one numeric request id.
 */
package com.zalrivik.app.models;

public class RequestIdBody {
    public int request_id;

    public RequestIdBody(int request_id) {
        this.request_id = request_id;
    }
}
