/*
 * Request body pairing the user to add with the company they are added to.
 */
package com.zalrivik.app.models;

public class AddEmployeeBody {

    public String target_uid;
    public String company_id;

    public AddEmployeeBody(String target_uid, String company_id) {
        this.target_uid  = target_uid;
        this.company_id  = company_id;
    }
}
