/*
 * Employees of a company, with the caller's role in it, or an error.
 */
package com.zalrivik.app.models;

import java.util.List;

public class CompanyEmployeesResponse {
    public List<EmployeeItem> employees;
    public String my_role;
    public String error;

    /**
     * One employee; lat, lng and location_last_update are boxed and may be null, while
     * is_in_danger is a plain boolean.
     */
    public static class EmployeeItem {
        public int id;
        public String uid;
        public String name;
        public String role;
        public boolean is_in_danger;
        public String profile_picture;
        public Double lat;
        public Double lng;
        public String location_name;
        public Long location_last_update;
    }
}
