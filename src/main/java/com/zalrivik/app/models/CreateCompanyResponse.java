/*
 * Outcome of creating a company, returning its id and code.
 */
package com.zalrivik.app.models;

public class CreateCompanyResponse {
    public boolean success;
    public String company_id;
    public String code;
    public String error;
}
