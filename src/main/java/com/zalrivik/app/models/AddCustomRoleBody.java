/*
 * Request body carrying one custom role name, set once through the constructor.
 */
package com.zalrivik.app.models;

public class AddCustomRoleBody {
    public String role_name;

    public AddCustomRoleBody(String role_name) {
        this.role_name = role_name;
    }
}
