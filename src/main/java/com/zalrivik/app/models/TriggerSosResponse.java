/*
 * Holds an SOS trigger's success flag, alert id and error message.
 */
package com.zalrivik.app.models;

public class TriggerSosResponse {
    public boolean success;
    public String alert_id;
    public String error;
}
