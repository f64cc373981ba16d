/*
 * Company alert rows, each with an employee name, status and creation time, or an error.
 */
package com.zalrivik.app.models;

import java.util.List;

public class CompanyAlertsResponse {
    public List<CompanyAlertItem> alerts;
    public String error;

    public static class CompanyAlertItem {
        public String employee_name;
        public String status;
        public long created_at;
    }
}
