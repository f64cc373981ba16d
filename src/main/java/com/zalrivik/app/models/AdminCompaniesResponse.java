/*
 * Companies for an admin listing under companies, or an error string.
 */
package com.zalrivik.app.models;

import java.util.List;

public class AdminCompaniesResponse {

    public List<AdminCompanyItem> companies;
    public String error;

    /**
     * One company row; created_at and employee_count are primitives, so they stay zero until set.
     */
    public static class AdminCompanyItem {
        public String company_id;
        public String name;
        public String plan;
        public String status;
        public String admin_uid;
        public String admin_name;
        public String email;
        public String phone;
        public String website;
        public String address;
        public String code;
        public long created_at;
        public int employee_count;
    }
}
