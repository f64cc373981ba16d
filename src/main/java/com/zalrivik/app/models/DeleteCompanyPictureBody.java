/*
 * Request body naming a company and which of its pictures to delete, chosen by picture_type.
 */
package com.zalrivik.app.models;

public class DeleteCompanyPictureBody {
    public String company_id;
    public String picture_type;

    public DeleteCompanyPictureBody(String company_id, String picture_type) {
        this.company_id   = company_id;
        this.picture_type = picture_type;
    }
}
