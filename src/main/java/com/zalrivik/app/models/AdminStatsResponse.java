/*
 * Dashboard counters for users, companies and pending payments, plus an error string.
 */
package com.zalrivik.app.models;

public class AdminStatsResponse {
    public int total_users;
    public int total_companies;
    public int pending_payments;
    public String error;
}
