/*
 * Outcome of a join attempt with a message and the company name.
 */
package com.zalrivik.app.models;

public class JoinCompanyResponse {
    public boolean success;
    public String message;
    public String company_name;
    public String error;
}
