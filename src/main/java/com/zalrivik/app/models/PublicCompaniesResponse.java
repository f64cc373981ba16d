/*
 * Publicly listed companies with address, website, size, headcount and pictures, or an error.
 */
package com.zalrivik.app.models;

import java.util.List;

public class PublicCompaniesResponse {
    public List<PublicCompanyItem> companies;
    public String error;

    public static class PublicCompanyItem {
        public String company_id;
        public String name;
        public String address;
        public String website;
        public String company_size;
        /**
         * employee_count is a primitive int, so it reads 0 when never set.
         */
        public int employee_count;
        public String profile_picture;
        public String cover_picture;
    }
}
