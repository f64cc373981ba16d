/*
 * Companies linked to the caller, each with role, plan and a membership_status kept apart from the
 * company's own status.
 */
package com.zalrivik.app.models;

import java.util.List;

public class MyCompaniesResponse {
    public List<MyCompanyItem> companies;
    public String error;

    public static class MyCompanyItem {
        public String company_id;
        public String name;
        public String role;
        public String code;
        public String status;
        public String plan;
        public String membership_status;
        public String profile_picture;
        public String cover_picture;
    }
}
