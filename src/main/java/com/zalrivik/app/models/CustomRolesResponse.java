/*
 * Custom role names as plain strings, or an error.
 */
package com.zalrivik.app.models;

import java.util.List;

public class CustomRolesResponse {

    public List<String> roles;
    public String error;
}
