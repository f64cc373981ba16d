/*
 * Holds an uploaded item's url, or an error message.
 */
package com.zalrivik.app.models;

public class UploadResponse {
    public String url;
    public String error;
}
