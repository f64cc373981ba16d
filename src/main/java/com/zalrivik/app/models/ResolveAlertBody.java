/*
 * Request body carrying the int id of the alert to resolve.
 */
package com.zalrivik.app.models;

public class ResolveAlertBody {
    public int alert_id;

    public ResolveAlertBody(int alert_id) {
        this.alert_id = alert_id;
    }
}
