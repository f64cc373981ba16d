/*
 * Personal plan upgrade request holding the target plan and a free-text note, the same shape as
 * CompanyUpgradeRequest.
 */
package com.zalrivik.app.models;

public class PersonalUpgradeRequest {
    public String target_plan;
    public String note;

    public PersonalUpgradeRequest(String target_plan, String note) {
        this.target_plan = target_plan;
        this.note        = note;
    }
}
