/*
 * Generic outcome with a success flag, message text and an error.
 */
package com.zalrivik.app.models;

public class SimpleMessageResponse {
    public boolean success;
    public String  message;
    public String  error;
}
