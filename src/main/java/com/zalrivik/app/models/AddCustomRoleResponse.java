/*
 * Result of adding a custom role: a success flag, error text and the role name.
 */
package com.zalrivik.app.models;

public class AddCustomRoleResponse {

    public boolean success;
    public String error;
    public String role_name;
}
