/*
 * Request body carrying the user's name and email to sync.
 */
package com.zalrivik.app.models;

public class SyncUserRequest {

    public String name;
    public String email;

    public SyncUserRequest(String name, String email) {
        this.name  = name;
        this.email = email;
    }
}
