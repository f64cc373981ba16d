package com.zalrivik.app.models;

/**
 * Body of create_company.php. The size goes out as company_size, the key the company replies use.
 */
public class CreateCompanyRequest {
    public String name;
    public String address;
    public String website;
    public String phone;
    public String email;
    public String company_size;

    public CreateCompanyRequest(String name, String address, String website, String phone,
                                String email, String company_size) {
        this.name         = name;
        this.address      = address;
        this.website      = website;
        this.phone        = phone;
        this.email        = email;
        this.company_size = company_size;
    }
}
