/*
 * Full company record plus the caller's role, admin-or-manager flag, employee count and active
 * danger count.
 */
package com.zalrivik.app.models;

public class CompanyDetailsResponse {
    public boolean is_admin_or_manager;
    public String my_role;
    public int employee_count;
    public int active_danger_count;
    public CompanyFull company;
    public String error;

    /**
     * Company profile with contact fields, size, join code, admin uid, plan, status and profile
     * and cover picture references.
     */
    public static class CompanyFull {
        public String company_id;
        public String name;
        public String plan;
        public String status;
        public String email;
        public String phone;
        public String website;
        public String address;
        public String company_size;
        public String code;
        public String admin_uid;
        public String profile_picture;
        public String cover_picture;
    }
}
