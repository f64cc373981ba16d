/*
 * Recent alerts with who triggered them, their status, slot id and creation time.
 */
package com.zalrivik.app.models;

import java.util.List;

public class RecentAlertsResponse {

    public List<AlertItem> alerts;
    public String error;

    public static class AlertItem {
        public String triggered_by_name;
        public String status;
        public String slot_id;
        public long   created_at;
    }
}
