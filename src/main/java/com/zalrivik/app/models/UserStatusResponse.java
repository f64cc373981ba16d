/*
 * Holds a status string, an error message and a request id.
 */
package com.zalrivik.app.models;

public class UserStatusResponse {
    public String status;
    public String error;
    public int request_id;
}
