/*
 * Request body carrying only a company id.
 */
package com.zalrivik.app.models;

public class CompanyIdBody {
    public String company_id;

    public CompanyIdBody(String company_id) {
        this.company_id = company_id;
    }
}
