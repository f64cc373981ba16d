/*
 * Company plan upgrade request holding the target plan and a free-text note.
 */
package com.zalrivik.app.models;

public class CompanyUpgradeRequest {
    public String target_plan;
    public String note;

    public CompanyUpgradeRequest(String target_plan, String note) {
        this.target_plan = target_plan;
        this.note        = note;
    }
}
