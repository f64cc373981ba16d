/*
 * Whether the caller's panic alert is active, with its alert id and start time.
 */
package com.zalrivik.app.models;

public class MyPanicStatusResponse {
    public boolean is_active;
    public int alert_id;
    public long started_at;
    public String error;
}
