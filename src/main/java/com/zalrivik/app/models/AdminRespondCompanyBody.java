/*
 * Request body carrying an admin's approve-or-reject decision for one company id.
 */
package com.zalrivik.app.models;

public class AdminRespondCompanyBody {
    public String company_id;
    public boolean approve;

    public AdminRespondCompanyBody(String company_id, boolean approve) {
        this.company_id = company_id;
        this.approve    = approve;
    }
}
