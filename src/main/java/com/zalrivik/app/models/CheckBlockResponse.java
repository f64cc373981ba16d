/*
 * Block state in both directions between the caller and another user.
 */
package com.zalrivik.app.models;

public class CheckBlockResponse {
    public boolean i_blocked_them;
    public boolean they_blocked_me;
    public String error;
}
