/*
 * Payment requests for an admin, held under requests, with an error string.
 */
package com.zalrivik.app.models;

import java.util.List;

public class AdminPaymentsResponse {
    public List<PaymentItem> requests;
    public String error;

    /**
     * One payment request row with its numeric id, type, status, owner uid, company and target
     * plan.
     */
    public static class PaymentItem {
        public int id;
        public String type;
        public String uid;
        public String company_id;
        public String note;
        public String status;
        public String target_plan;
        public long created_at;
        public String user_name;
    }
}
