/*
 * Generic outcome holding only a success flag and an error.
 */
package com.zalrivik.app.models;

public class SimpleResponse {

    public boolean success;
    public String error;
}
