package com.zalrivik.app.models;

/**
 * Body of update_company_info.php: the company's id and the editable fields of CompanyFull.
 */
public class UpdateCompanyInfoBody {
    public String company_id;
    public String name;
    public String email;
    public String phone;
    public String website;
    public String address;
    public String company_size;
}
