/*
 * Whether the caller belongs to a company or has a pending request, with role, counts and a short
 * company record.
 */
package com.zalrivik.app.models;

public class CompanyStatusResponse {
    public boolean has_company;
    public boolean has_pending_request;
    public String my_role;
    public boolean is_admin_or_manager;
    public int employee_count;
    public int active_danger_count;
    public CompanyData company;
    public String error;

    /**
     * Short company record with id, name, code, admin uid, plan and picture references.
     */
    public static class CompanyData {
        public String company_id;
        public String name;
        public String code;
        public String admin_uid;
        public String plan;
        public String profile_picture;
        public String cover_picture;
    }
}
