/*
 * Request body that changes one field of one user and names that user under three keys.
 */
package com.zalrivik.app.models;

public class AdminUpdateUserBody {
    public String target_uid;
    public String uid;      // alias
    public String user_id;  // alias
    public String action = "update";
    public String field;
    public String value;

    public String role;
    public String plan;

    /**
     * The same uid goes into target_uid, uid and user_id; for example, field "plan" with value
     * "gold" sets plan and leaves role null.
     */
    public AdminUpdateUserBody(String target_uid, String field, String value) {
        this.target_uid = target_uid;
        this.uid        = target_uid;  // alias
        this.user_id    = target_uid;  // alias
        this.field      = field;
        this.value      = value;
        // Only set role/plan aliases for their respective field type
        if ("role".equals(field)) this.role = value;
        if ("plan".equals(field)) this.plan = value;
    }
}
